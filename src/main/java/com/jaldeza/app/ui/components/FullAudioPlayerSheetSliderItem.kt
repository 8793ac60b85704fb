/*
 * Provides a lazy-list item with a seek slider above two time labels for the elapsed time and the
 * total time. Dragging writes the slider value into two caller-owned states, a dragging flag and
 * the drag position in milliseconds. When the drag ends, seekAndEndDrag sends that position to the
 * AudioPlayerManager and then clears the flag.
 */
package com.jaldeza.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import com.jaldeza.app.audio.AudioPlaybackState
import com.jaldeza.app.audio.AudioPlayerManager
import com.jaldeza.app.ui.theme.CatedralDivider
import com.jaldeza.app.ui.theme.CatedralMuted
import com.jaldeza.app.ui.theme.CatedralOrange

/** Elemento [LazyListScope.item] con slider de seek y tiempos. */
@Composable
internal fun LazyItemScope.FullAudioPlayerSheetSliderItem(
    durationMs: Long,
    displayPosMs: Long,
    audioPlayer: AudioPlayerManager,
    isDraggingSlider: MutableState<Boolean>,
    sliderDragMs: MutableFloatState,
    state: AudioPlaybackState,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        // The position is clamped into the slider's range, so 95000 ms with a 90000 ms duration
        // shows as 90000. With an unknown or zero duration the value is 0.
        val sliderValue =
            if (durationMs > 0L) {
                displayPosMs.toFloat().coerceIn(0f, durationMs.toFloat())
            } else {
                0f
            }

        // When durationMs is 0 the slider is disabled, and coerceAtLeast(1) keeps the range at
        // 0..1 rather than the empty range 0..0.
        Slider(
            value = sliderValue,
            onValueChange = { next: Float ->
                isDraggingSlider.value = true
                sliderDragMs.floatValue = next
            },
            enabled = durationMs > 0L,
            valueRange = 0f..durationMs.coerceAtLeast(1L).toFloat(),
            onValueChangeFinished = { seekAndEndDrag(audioPlayer, sliderDragMs, isDraggingSlider) },
            colors =
                SliderDefaults.colors(
                    thumbColor = CatedralOrange,
                    activeTrackColor = CatedralOrange,
                    inactiveTrackColor = CatedralDivider,
                ),
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                text = formatDurationMs(displayPosMs),
                color = CatedralMuted,
                fontSize = 12.sp,
            )
            // A known duration is formatted from milliseconds. Otherwise the track's own label is
            // shown, or "--:--".
            val durationText =
                if (durationMs > 0L) {
                    formatDurationMs(durationMs)
                } else {
                    // A null track or label becomes "" through orEmpty, and that fails the blank
                    // check, so "--:--" is shown.
                    state.currentTrack?.durationLabel.orEmpty().takeIf { label -> label.isNotBlank() } ?: "--:--"
                }
            Text(text = durationText, color = CatedralMuted, fontSize = 12.sp)
        }
    }
}

/**
 * Runs once when a drag finishes and commits the last value dragged to.
 */
private fun seekAndEndDrag(
    manager: AudioPlayerManager,
    sliderDragMs: MutableFloatState,
    isDraggingSlider: MutableState<Boolean>,
) {
    // toLong truncates the float, so 12345.9 seeks to 12345 ms.
    manager.seekTo(sliderDragMs.floatValue.toLong())
    // The flag is cleared only after the seek has been requested.
    isDraggingSlider.value = false
}
