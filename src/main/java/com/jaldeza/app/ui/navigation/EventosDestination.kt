/*
 * Shows the events list for a navigation destination, passing on the shared view model and turning
 * a chosen event into a route push on the held controller.
 */
package com.jaldeza.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.jaldeza.app.ui.screens.EventosScreen
import com.jaldeza.app.ui.viewmodel.MainViewModel

class EventosDestination(
    private val viewModel: MainViewModel,
    private val navController: NavHostController
) {
    @Composable
    fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        EventosScreen(
            viewModel = viewModel,
            onOpenEvento = { eventoId -> navController.navigate("eventos/$eventoId") }
        )
    }
}
