/*
 * Shows one event's detail for a navigation destination: the id comes from the back-stack
 * arguments, links go to the supplied handler, and back pops the held controller's stack.
 */
package com.jaldeza.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.jaldeza.app.ui.screens.EventoDetailScreen
import com.jaldeza.app.ui.viewmodel.MainViewModel

class EventoDetailDestination(
    private val viewModel: MainViewModel,
    private val openManagedLink: (String) -> Unit,
    private val navController: NavHostController
) {
    @Composable
    fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // A missing or non-numeric "id" argument, such as "abc", yields 0 instead of throwing.
        val id = backStackEntry.arguments?.getString("id")?.toIntOrNull() ?: 0
        EventoDetailScreen(
            id = id,
            viewModel = viewModel,
            onOpenLink = openManagedLink,
            onBack = { navController.popBackStack() }
        )
    }
}
