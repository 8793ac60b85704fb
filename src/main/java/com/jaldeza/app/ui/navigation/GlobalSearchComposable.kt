/*
 * Binds the global search destination to navigation: when the graph invokes it, it builds one back
 * action and four opener callbacks, each turning a numeric id into a detail route, and passes them
 * with the view model to GlobalSearchScreen.
 */
package com.jaldeza.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.jaldeza.app.ui.screens.GlobalSearchScreen
import com.jaldeza.app.ui.viewmodel.MainViewModel

internal class GlobalSearchComposable(
    private val viewModel: MainViewModel,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Keyed on navController, every remembered lambda here keeps its identity across
        // recompositions, so the screen receives equal callbacks unless the controller itself
        // changes.
        val onBack: () -> Unit = remember(navController) {
            { navController.popBackStack() }
        }
        // Ids are put into the route as they are, so id 7 yields the route blog/7.
        val onVerBlog: (Int) -> Unit = remember(navController) {
            { id: Int -> navController.navigate("blog/$id") }
        }
        val onVerEvento: (Int) -> Unit = remember(navController) {
            { id: Int -> navController.navigate("eventos/$id") }
        }
        val onVerGaleria: (Int) -> Unit = remember(navController) {
            { id: Int -> navController.navigate("galeria/$id") }
        }
        val onVerMusicaNica: (Int) -> Unit = remember(navController) {
            { id: Int -> navController.navigate("musica_nica/$id") }
        }
        GlobalSearchScreen(
            viewModel,
            onBack,
            onVerBlog,
            onVerEvento,
            onVerGaleria,
            onVerMusicaNica
        );
    }
}
