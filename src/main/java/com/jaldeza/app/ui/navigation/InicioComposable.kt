/*
 * Wires the home destination to navigation: on each invocation it builds a general route navigator
 * and four detail openers, all remembered per controller, and passes them with the view model to
 * InicioScreen.
 */
package com.jaldeza.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.jaldeza.app.ui.screens.InicioScreen
import com.jaldeza.app.ui.viewmodel.MainViewModel

internal class InicioComposable(
    private val viewModel: MainViewModel,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Forwards any route string unchanged, so callers must pass a route that the navigation
        // graph defines.
        val onNavigate: (String) -> Unit = remember(navController) {
            { route: String -> navController.navigate(route) }
        }
        val onVerBlog: (Int) -> Unit = remember(navController) {
            { id: Int -> navController.navigate("blog/$id") }
        }
        val onVerGaleria: (Int) -> Unit = remember(navController) {
            { id: Int -> navController.navigate("galeria/$id") }
        }
        val onVerEvento: (Int) -> Unit = remember(navController) {
            { id: Int -> navController.navigate("eventos/$id") }
        }
        val onVerMusicaNica: (Int) -> Unit = remember(navController) {
            { id: Int -> navController.navigate("musica_nica/$id") }
        }
        // Argument order matters here: the gallery opener comes before the event opener, which is
        // the reverse of the order GlobalSearchScreen receives them in.
        InicioScreen(
            viewModel,
            onNavigate,
            onVerBlog,
            onVerGaleria,
            onVerEvento,
            onVerMusicaNica
        );
    }
}
