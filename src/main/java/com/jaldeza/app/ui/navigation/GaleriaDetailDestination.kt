/*
 * Shows one gallery item's detail for a navigation destination, reading its id from the back-stack
 * arguments and popping the held controller's stack on back.
 */
package com.jaldeza.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.jaldeza.app.ui.screens.GaleriaDetailScreen
import com.jaldeza.app.ui.viewmodel.MainViewModel

class GaleriaDetailDestination(
    private val viewModel: MainViewModel,
    private val navController: NavHostController
) {
    @Composable
    fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // The "id" argument is a string; an absent or non-numeric value such as "x" falls back to
        // 0.
        val id = backStackEntry.arguments?.getString("id")?.toIntOrNull() ?: 0
        GaleriaDetailScreen(
            id = id,
            viewModel = viewModel,
            onBack = { navController.popBackStack() }
        )
    }
}
