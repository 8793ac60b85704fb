/*
 * Hosts the destination that renders MusicaNicaScreen, giving it the view model, the audio player
 * manager held by this object and a callback that opens a detail route.
 */
package com.jaldeza.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.jaldeza.app.audio.AudioPlayerManager
import com.jaldeza.app.ui.screens.MusicaNicaScreen
import com.jaldeza.app.ui.viewmodel.MainViewModel

internal class MusicaNicaComposable(
    private val viewModel: MainViewModel,
    private val audioPlayer: AudioPlayerManager,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Remembered per controller; an id such as 3 navigates to musica_nica/3, the same detail
        // route the home and search screens use.
        val onVerDetalle: (Int) -> Unit = remember(navController) {
            { id: Int -> navController.navigate("musica_nica/$id") }
        }
        MusicaNicaScreen(
            viewModel,
            audioPlayer,
            onVerDetalle
        );
    }
}
