/*
 * Shows the gallery for a navigation destination, passing on the shared view model and turning a
 * chosen item into a route push on the held controller.
 */
package com.jaldeza.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.jaldeza.app.ui.screens.GaleriaScreen
import com.jaldeza.app.ui.viewmodel.MainViewModel

class GaleriaDestination(
    private val viewModel: MainViewModel,
    private val navController: NavHostController
) {
    @Composable
    fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        GaleriaScreen(
            viewModel = viewModel,
            onOpenAlbum = { itemId -> navController.navigate("galeria/$itemId") }
        )
    }
}
