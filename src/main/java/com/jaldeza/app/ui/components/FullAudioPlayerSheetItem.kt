/*
 * Draws the full player's transport controls as one evenly spaced row. Every click is forwarded to
 * a method on the given AudioPlayerManager, while icons and tints come only from the
 * AudioPlaybackState passed in. The row therefore shows a change only after the caller recomposes
 * it with a new state.
 */
package com.jaldeza.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.RepeatOne
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.jaldeza.app.audio.AudioPlaybackState
import com.jaldeza.app.audio.AudioPlayerManager
import com.jaldeza.app.audio.RepeatModeUi
import com.jaldeza.app.ui.theme.CatedralBlack
import com.jaldeza.app.ui.theme.CatedralOrange

/**
 * The LazyItemScope receiver means this can only be called inside a lazy list item, though the
 * body uses no member of that scope.
 */
@Composable
internal fun LazyItemScope.FullAudioPlayerSheetItem(
    manager: AudioPlayerManager,
    state: AudioPlaybackState
) {
Row(
    modifier = Modifier.fillMaxWidth(),
    horizontalArrangement = Arrangement.SpaceBetween,
    verticalAlignment = Alignment.CenterVertically
) {
    // Keying remember on manager keeps the same lambda across recompositions driven by state
    // changes; a different manager instance yields a new lambda.
    IconButton(onClick = remember(manager) { { manager.toggleShuffle() } }) {
        // Shuffle on or off is shown only by the tint; the content description is the same in both
        // states.
        Icon(
            imageVector = Icons.Default.Shuffle,
            contentDescription = "Aleatorio",
            tint = if (state.shuffleEnabled) CatedralOrange else MaterialTheme.colorScheme.onSurface
        )
    }

    IconButton(onClick = remember(manager) { { manager.playPrevious() } }) {
        Icon(Icons.Default.SkipPrevious, "Anterior")
    }

    // Rewind and forward pass the same 10_000 amount, so the two buttons step by equal distances.
    IconButton(onClick = remember(manager) { { manager.seekBackward(10_000) } }) {
        Icon(Icons.Default.Replay10, "Retroceder 10s")
    }

    // A clickable Box gives a 62dp orange circle; clip comes before background and clickable so
    // both the fill and the click ripple are drawn inside the circle.
    Box(
        modifier = Modifier
            .size(62.dp)
            .clip(CircleShape)
            .background(CatedralOrange)
            .clickable(onClick = remember(manager) { { manager.togglePlayPause() } }),
        contentAlignment = Alignment.Center
    ) {
        // While buffering, the spinner replaces the icon, but the Box stays clickable, so
        // togglePlayPause can still be called.
        if (state.isBuffering) {
            CircularProgressIndicator(
                modifier = Modifier.size(26.dp),
                color = CatedralBlack,
                strokeWidth = 2.5.dp
            )
        } else {
            // The icon shows the action a click will take: playing shows Pause with "Pausar",
            // otherwise PlayArrow with "Reproducir".
            Icon(
                imageVector = if (state.isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                contentDescription = if (state.isPlaying) "Pausar" else "Reproducir",
                modifier = Modifier.size(34.dp),
                tint = CatedralBlack
            )
        }
    }

    IconButton(onClick = remember(manager) { { manager.seekForward(10_000) } }) {
        Icon(Icons.Default.Forward10, "Adelantar 10s")
    }

    IconButton(onClick = remember(manager) { { manager.playNext() } }) {
        Icon(Icons.Default.SkipNext, "Siguiente")
    }

    IconButton(onClick = remember(manager) { { manager.cycleRepeatMode() } }) {
        // ONE shows RepeatOne; any other mode shows Repeat. Any mode other than OFF is tinted
        // orange, so a mode besides OFF and ONE shows plain Repeat in orange.
        Icon(
            imageVector = if (state.repeatMode == RepeatModeUi.ONE) Icons.Default.RepeatOne else Icons.Default.Repeat,
            contentDescription = "Repetir",
            tint = if (state.repeatMode != RepeatModeUi.OFF) CatedralOrange else MaterialTheme.colorScheme.onSurface
        )
    }
}
}
