/*
 * Renders the account profile destination: the graph invokes this object with its animation scope
 * and back stack entry, and it passes the stored view model, session manager and a back action on
 * to AccountProfileScreen.
 */
package com.jaldeza.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.jaldeza.app.data.local.SessionManager
import com.jaldeza.app.ui.screens.AccountProfileScreen
import com.jaldeza.app.ui.viewmodel.MainViewModel

internal class AccountProfileComposable(
    private val viewModel: MainViewModel,
    private val sessionManager: SessionManager,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Remembered per controller, so the same back lambda survives recompositions; popping
        // returns to whatever entry lay below this one.
        val onBack: () -> Unit = remember(navController) {
            { navController.popBackStack() }
        }
        AccountProfileScreen(
            viewModel,
            sessionManager,
            onBack
        );
    }
}
