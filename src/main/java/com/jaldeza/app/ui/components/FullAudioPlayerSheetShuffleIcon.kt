/*
 * Shows the shuffle button's icon, which is always the same glyph and is tinted orange or muted
 * according to the state's shuffle flag.
 */
package com.jaldeza.app.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.jaldeza.app.audio.AudioPlaybackState
import com.jaldeza.app.ui.theme.CatedralMuted
import com.jaldeza.app.ui.theme.CatedralOrange

/** Icono de aleatorio, resaltado cuando está activo. */
@Composable
internal fun FullAudioPlayerSheetShuffleIcon(
    state: AudioPlaybackState,
) {
    // Only the tint changes with shuffleEnabled, so the content description stays the same in both
    // states.
    Icon(
        imageVector = Icons.Filled.Shuffle,
        contentDescription = "Aleatorio",
        tint = if (state.shuffleEnabled) CatedralOrange else CatedralMuted,
    )
}
