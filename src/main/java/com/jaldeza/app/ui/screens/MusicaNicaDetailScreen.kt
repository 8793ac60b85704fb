/*
 * Shows one Música Nica station, loaded by id, with its picture, its description and its list of
 * playable tracks. A keyed effect fetches the detail and records a view; until it succeeds the
 * screen shows a spinner, or an error with a way back. Once loaded, the station's tracks become a
 * queue, and tapping a row hands that whole queue to the audio player. The player's state flow
 * drives the highlight of the current track. Photos tapped inside the HTML content open a
 * fullscreen gallery through the remembered lightbox state.
 */
package com.jaldeza.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jaldeza.app.audio.AudioPlayerManager
import com.jaldeza.app.audio.toQueueTracks
import com.jaldeza.app.data.remote.dto.StationDto
import com.jaldeza.app.ui.components.CatedralAsyncImage
import com.jaldeza.app.ui.components.FullscreenPhotoGalleryDialog
import com.jaldeza.app.ui.components.LightboxPhoto
import com.jaldeza.app.ui.components.RichHtmlContent
import com.jaldeza.app.ui.theme.CatedralBlack
import com.jaldeza.app.ui.theme.CatedralMuted
import com.jaldeza.app.ui.theme.CatedralOrange
import com.jaldeza.app.ui.theme.CatedralWhite
import com.jaldeza.app.ui.viewmodel.MainViewModel

@Composable
fun MusicaNicaDetailScreen(
    stationId: Int,
    viewModel: MainViewModel,
    audioPlayer: AudioPlayerManager,
    onOpenWebLink: (String) -> Unit,
    onBack: () -> Unit
) {
    // Null means the station has not loaded yet or the load failed; loadError tells those two
    // cases apart.
    var detail by remember { mutableStateOf<StationDto?>(null) }
    var loadError by remember { mutableStateOf(false) }
    // The gallery's photos and the index to open at; null keeps the dialog closed.
    var lightbox by remember { mutableStateOf<Pair<List<LightboxPhoto>, Int>?>(null) }
    // Collected so the rows recompose when the player moves to another track.
    val audioState by audioPlayer.state.collectAsState()

    // Keyed on stationId, so the load runs on first composition and again whenever the id changes.
    // loadError is cleared first so that a new attempt starts without the old error.
    LaunchedEffect(stationId) {
        loadError = false
        // Only the first value of the successful pair is used.
        viewModel.getMusicaDetail(stationId)
            .onSuccess { (d, _) ->
                detail = d
                // The view is recorded only after a successful load, and it uses the loaded
                // station's own id and fields.
                viewModel.trackView("musica", d.id, d.title, d.image, d.url, "musica_nica")
            }
            .onFailure { loadError = true }
    }

    // Copied to a local val because a delegated var cannot be smart-cast; from here on station is
    // non-null.
    val station = detail
    // The rest of the composable runs only with a loaded station. Without one, loadError picks
    // between the error message and the spinner.
    if (station == null) {
        Box(Modifier.fillMaxSize().background(CatedralBlack), contentAlignment = Alignment.Center) {
            if (loadError) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("No se pudo cargar la producción", color = CatedralWhite, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(12.dp))
                    OutlinedButton(onClick = onBack) { Text("Volver") }
                }
            } else {
                CircularProgressIndicator(color = CatedralOrange)
            }
        }
        // Returning early from a composable is allowed; the list and the dialog below are then not
        // composed.
        return
    }

    // The station's playable tracks, in the same order and indices playQueue receives.
    val queue = remember(station) { station.toQueueTracks() }

    // The station's parts, in order: header, optional image, description, the "Pistas" heading,
    // then one row per track.
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(CatedralBlack),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Regresar", tint = CatedralWhite) }
                Text(station.title, color = CatedralWhite, fontWeight = FontWeight.Bold, fontSize = 18.sp, modifier = Modifier.weight(1f))
            }
        }
        // The image item is left out entirely when the URL is blank, so no empty 240 dp box is
        // drawn.
        if (station.image.isNotBlank()) {
            item {
                CatedralAsyncImage(url = station.image, contentDescription = station.title, modifier = Modifier.fillMaxWidth().height(240.dp).clip(RoundedCornerShape(16.dp)))
            }
        }
        item {
            // HTML content takes precedence; the plain excerpt shows only when there is no HTML.
            // When both are blank, this item is empty.
            if (station.contentHtml.isNotBlank()) {
                // Tapping a photo in the content stores the photo list and the tapped index, which
                // opens the dialog at the end.
                RichHtmlContent(station.contentHtml, station.image, onOpenWebLink, { photos, index -> lightbox = photos to index })
            } else if (station.excerpt.isNotBlank()) {
                Text(station.excerpt, color = CatedralWhite.copy(alpha = 0.9f), fontSize = 14.sp, lineHeight = 21.sp)
            }
        }
        item { Text("Pistas", color = CatedralWhite, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp)) }
        // The "Pistas" heading above still shows, followed by this message in place of the rows.
        if (queue.isEmpty()) {
            item { Text("Esta producción no contiene audio reproducible.", color = CatedralMuted) }
        }
        // The index given to playQueue is the row's position in queue. A null current track never
        // matches any trackKey, so no row is highlighted.
        itemsIndexed(queue) { index, track ->
            val current = audioState.currentTrack?.trackKey == track.trackKey
            // A tap plays the station's whole queue starting from this track.
            Row(
                modifier = Modifier.fillMaxWidth().clickable { audioPlayer.playQueue(queue, index) }.padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Shows the track's own number, not its position in the list.
                Text("${track.number}", color = CatedralOrange, modifier = Modifier.width(32.dp))
                Column(Modifier.weight(1f)) {
                    Text(track.title, color = if (current) CatedralOrange else CatedralWhite, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    if (track.artist.isNotBlank()) Text(track.artist, color = CatedralMuted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                // The duration is shown only when a label is present.
                if (track.durationLabel.isNotBlank()) Text(track.durationLabel, color = CatedralMuted, fontSize = 12.sp)
            }
        }
    }

    // Drawn after the list so it layers on top of it; dismissing it sets lightbox back to null.
    lightbox?.let { (photos, index) ->
        FullscreenPhotoGalleryDialog(photos, index, station.title) { lightbox = null }
    }
}
