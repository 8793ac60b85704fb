/*
 * Shows one station's detail for a navigation destination, handing the screen the shared view
 * model, the audio player manager, a link handler and a back action that pops the held
 * controller's stack.
 */
package com.jaldeza.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.jaldeza.app.audio.AudioPlayerManager
import com.jaldeza.app.ui.screens.MusicaNicaDetailScreen
import com.jaldeza.app.ui.viewmodel.MainViewModel

/**
 * Reads the station id from the back-stack arguments, falling back to 0 rather than failing when it
 * is unusable.
 */
class MusicaNicaDetailDestination(
    private val viewModel: MainViewModel,
    private val audioPlayer: AudioPlayerManager,
    private val openManagedLink: (String) -> Unit,
    private val navController: NavHostController
) {
    @Composable
    fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // The argument arrives as text, so "15" becomes 15 while "15a" or a missing value becomes
        // 0.
        val id = backStackEntry.arguments?.getString("id")?.toIntOrNull() ?: 0
        // The audio player instance given to this destination is passed on unchanged, so the
        // screen works with the same instance its creator holds.
        MusicaNicaDetailScreen(
            stationId = id,
            viewModel = viewModel,
            audioPlayer = audioPlayer,
            onOpenWebLink = openManagedLink,
            onBack = { navController.popBackStack() }
        )
    }
}
