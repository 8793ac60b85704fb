/*
 * Shows the repeat button's icon, choosing both the glyph and its tint from the playback state's
 * repeat mode, so one composable shows all three modes.
 */
package com.jaldeza.app.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.RepeatOne
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.jaldeza.app.audio.AudioPlaybackState
import com.jaldeza.app.audio.RepeatModeUi
import com.jaldeza.app.ui.theme.CatedralMuted
import com.jaldeza.app.ui.theme.CatedralOrange

/** Icono de repetición según el modo actual. */
@Composable
internal fun FullAudioPlayerSheetRepeatIcon(
    state: AudioPlaybackState,
) {
    // The icon and tint are chosen together as one pair, so each branch of the when sets both in
    // one place.
    val pair: Pair<androidx.compose.ui.graphics.vector.ImageVector, androidx.compose.ui.graphics.Color> =
        when (state.repeatMode) {
            // Repeat-one is the only mode with a different glyph. It is highlighted in orange like
            // repeat-all.
            RepeatModeUi.ONE -> Icons.Filled.RepeatOne to CatedralOrange
            RepeatModeUi.ALL -> Icons.Filled.Repeat to CatedralOrange
            // With repeat off the usual Repeat glyph is kept, but it is muted rather than hidden.
            RepeatModeUi.OFF -> Icons.Filled.Repeat to CatedralMuted
        }
    Icon(
        imageVector = pair.first,
        contentDescription = "Modo de repetición",
        tint = pair.second,
    )
}
