/*
 * Draws two views of one AudioPlaybackState: a compact bar and a full bottom sheet. Both only read
 * the state. The bar sends every action out through its callbacks, while the sheet calls
 * AudioPlayerManager directly for retry and queue taps. The sheet keeps its own slider drag state
 * and passes it, with the manager, to FullAudioPlayerSheetSliderItem, which can write it. While a
 * drag is in progress, the shown position comes from that local state, not from the player.
 * formatDurationMs turns millisecond counts into clock text.
 */
package com.jaldeza.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jaldeza.app.audio.AudioPlaybackState
import com.jaldeza.app.audio.AudioPlayerManager
import com.jaldeza.app.ui.theme.CatedralBlack
import com.jaldeza.app.ui.theme.CatedralMuted
import com.jaldeza.app.ui.theme.CatedralOrange
import com.jaldeza.app.ui.theme.CatedralSurface
import com.jaldeza.app.ui.theme.CatedralWhite

/** Barra inferior persistente: pista actual con reproducir/pausar, siguiente y cerrar. */
@Composable
fun MiniAudioPlayerBar(
    state: AudioPlaybackState,
    onOpen: () -> Unit,
    onPlayPause: () -> Unit,
    onNext: () -> Unit,
    onClose: () -> Unit,
) {
    // Returns before emitting anything, so the bar takes no space when no track is active.
    if (!state.hasActiveTrack) return
    Column(modifier = Modifier.fillMaxWidth().background(CatedralSurface)) {
        // The durationMs > 0 guard avoids dividing by zero. For example, position 30000 with
        // duration 120000 gives 0.25, and coerceIn caps the value at 1 if the position runs past
        // the duration.
        LinearProgressIndicator(
            progress = { if (state.durationMs > 0L) (state.positionMs.toFloat() / state.durationMs).coerceIn(0f, 1f) else 0f },
            modifier = Modifier.fillMaxWidth(),
            color = CatedralOrange,
            trackColor = CatedralBlack,
        )
        // Tapping the row outside the icon buttons calls onOpen; the icon buttons handle their own
        // taps.
        Row(
            modifier = Modifier.fillMaxWidth().clickable(onClick = onOpen).padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CatedralAsyncImage(
                url = state.currentCover,
                contentDescription = null,
                modifier = Modifier.size(42.dp).clip(RoundedCornerShape(6.dp)),
            )
            Spacer(Modifier.width(10.dp))
            // weight(1f) gives the texts only the width left after the cover and the three
            // buttons, so long titles ellipsize instead of pushing the buttons out.
            Column(modifier = Modifier.weight(1f)) {
                Text(state.currentTitle, color = CatedralWhite, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(state.currentArtist, color = CatedralMuted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            IconButton(onClick = onPlayPause) {
                // While buffering, the spinner replaces the icon, but the button still calls
                // onPlayPause.
                if (state.isBuffering) {
                    CircularProgressIndicator(modifier = Modifier.size(22.dp), color = CatedralOrange, strokeWidth = 2.dp)
                } else {
                    Icon(
                        imageVector = if (state.isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                        contentDescription = if (state.isPlaying) "Pausar" else "Reproducir",
                        tint = CatedralWhite,
                    )
                }
            }
            IconButton(onClick = onNext) { Icon(Icons.Default.SkipNext, "Siguiente", tint = CatedralWhite) }
            IconButton(onClick = onClose) { Icon(Icons.Default.Close, "Cerrar reproductor", tint = CatedralWhite) }
        }
    }
}

/** Hoja del reproductor completo: portada, seek, controles, modos, error con reintento y la cola. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FullAudioPlayerSheet(
    state: AudioPlaybackState,
    audioPlayer: AudioPlayerManager,
    onDismiss: () -> Unit,
) {
    // These values live only while the sheet is in composition and reset when it closes. They are
    // passed as State objects so the slider item can write them and this function picks up the
    // change on recomposition.
    val isDraggingSlider = remember { mutableStateOf(false) }
    val sliderDragMs = remember { mutableFloatStateOf(0f) }
    // While dragging, the slider shows the dragged value instead of the player's position.
    val displayPosMs = if (isDraggingSlider.value) sliderDragMs.floatValue.toLong() else state.positionMs

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = CatedralSurface,
    ) {
        LazyColumn(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                    CatedralAsyncImage(
                        url = state.currentCover,
                        contentDescription = state.currentTitle,
                        modifier = Modifier.size(220.dp).clip(RoundedCornerShape(12.dp)),
                    )
                    Spacer(Modifier.size(12.dp))
                    Text(state.currentTitle, color = CatedralWhite, fontSize = 18.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    // Blank parts are dropped and equal parts collapsed. Artist "A" with album "A"
                    // shows "A"; an empty artist with album "B" shows just "B".
                    Text(
                        listOf(state.currentArtist, state.currentAlbum).filter { it.isNotBlank() }.distinct().joinToString(" · "),
                        color = CatedralMuted,
                        fontSize = 13.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            item {
                FullAudioPlayerSheetSliderItem(
                    durationMs = state.durationMs,
                    displayPosMs = displayPosMs,
                    audioPlayer = audioPlayer,
                    isDraggingSlider = isDraggingSlider,
                    sliderDragMs = sliderDragMs,
                    state = state,
                )
            }
            item { FullAudioPlayerSheetItem(manager = audioPlayer, state = state) }
            // The error row is added only while errorMessage is non-null, and its button asks the
            // manager to retry the current track.
            state.errorMessage?.let { message ->
                item {
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(message, color = Color(0xFFFF6B6B), fontSize = 13.sp, modifier = Modifier.weight(1f))
                        TextButton(onClick = { audioPlayer.retryCurrent() }) { Text("Reintentar", color = CatedralOrange) }
                    }
                }
            }
            item {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("Cola de reproducción", color = CatedralWhite, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                }
            }
            // The highlight compares queue positions, not tracks. If the same track appears twice,
            // only the copy at activeIndex turns orange, and each row's tap skips to its own
            // index.
            itemsIndexed(state.queue) { index, track ->
                val isCurrent = index == state.activeIndex
                Row(
                    modifier = Modifier.fillMaxWidth().clickable { audioPlayer.skipToIndex(index) }.padding(vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("${track.number}", color = if (isCurrent) CatedralOrange else CatedralMuted, fontSize = 13.sp, modifier = Modifier.width(32.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text(track.title, color = if (isCurrent) CatedralOrange else CatedralWhite, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(track.artist, color = CatedralMuted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    Text(track.durationLabel, color = CatedralMuted, fontSize = 12.sp)
                }
            }
            // The trailing spacer keeps the last queue row clear of the sheet's bottom edge.
            item { Spacer(Modifier.size(24.dp)) }
        }
    }
}

/** Milisegundos como m:ss, o h:mm:ss a partir de una hora; los negativos cuentan como 0. */
fun formatDurationMs(ms: Long): String {
    // Integer division drops the leftover milliseconds. 3_725_999 ms becomes 3725 s, which is 1 h,
    // 2 min and 5 s, shown as "1:02:05". 59_999 ms becomes "0:59", and any negative input becomes
    // "0:00".
    val totalSec = ms.coerceAtLeast(0L) / 1000L
    val hours = totalSec / 3600L
    val minutes = (totalSec % 3600L) / 60L
    val seconds = totalSec % 60L
    // Minutes are zero-padded only when hours are shown, so 605_000 ms gives "10:05" and 65_000 ms
    // gives "1:05".
    return if (hours > 0L) "%d:%02d:%02d".format(hours, minutes, seconds) else "%d:%02d".format(minutes, seconds)
}
