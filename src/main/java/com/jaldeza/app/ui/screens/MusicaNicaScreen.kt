/*
 * Shows Música Nica as two independent lists, each fed by its own ViewModel flow: the stations
 * (musica) and the full track catalogue (allTracks). isLoggedIn decides whether the catalogue part
 * appears at all. Each search field keeps its query here and reloads its list on every change.
 * Pull-to-refresh and Retry reuse the current station query. Each list offers load-more while its
 * pagination has pages left. Playback always goes through playAllMusicCatalog with the given
 * audioPlayer. The private composables below are the field, spinner, load-more control and row
 * pieces that both lists use.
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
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
import com.jaldeza.app.data.remote.dto.StationDto
import com.jaldeza.app.data.remote.dto.TrackDto
import com.jaldeza.app.ui.components.CatedralAsyncImage
import com.jaldeza.app.ui.theme.CatedralBlack
import com.jaldeza.app.ui.theme.CatedralDivider
import com.jaldeza.app.ui.theme.CatedralMuted
import com.jaldeza.app.ui.theme.CatedralOrange
import com.jaldeza.app.ui.theme.CatedralWhite
import com.jaldeza.app.ui.viewmodel.MainViewModel

/**
 * Stations first (search and load more), then the full catalogue, which only a signed-in user
 * gets; signed out, a prompt to sign in takes its place.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MusicaNicaScreen(
    viewModel: MainViewModel,
    audioPlayer: AudioPlayerManager,
    onOpenStation: (Int) -> Unit
) {
    // Station list state: loading, refreshing and loading-more flags, error and data.
    val state by viewModel.musica.collectAsState()
    // Catalogue state, kept apart from the stations, so each section loads, fails and pages on its
    // own.
    val tracksState by viewModel.allTracks.collectAsState()
    val loggedIn by viewModel.isLoggedIn.collectAsState()
    // Kept here so that pull-to-refresh, Retry and load-more requests all reuse the search the
    // user typed.
    var stationQuery by remember { mutableStateOf("") }
    var trackQuery by remember { mutableStateOf("") }
    val data = state.data
    val stations = data?.stations.orEmpty()
    // With no data these lists are empty, which also disables both play buttons.
    val tracks = tracksState.data?.tracks.orEmpty()

    // Only the station state drives the refresh indicator, and a pull reloads only the stations,
    // not the catalogue.
    PullToRefreshBox(
        isRefreshing = state.isRefreshing,
        onRefresh = { viewModel.loadMusicaNica(stationQuery, forceRefresh = true) },
        modifier = Modifier.fillMaxSize().background(CatedralBlack)
    ) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            item {
                // Each keystroke updates the text and starts a new station load with it; this code
                // does not debounce.
                MusicaSearchField(stationQuery, "Buscar estaciones") {
                    stationQuery = it
                    viewModel.loadMusicaNica(it)
                }
            }
            when {
                // The spinner shows only on a first load with no data yet; a later reload keeps
                // the old list on screen.
                state.loading && data == null -> item { MusicaProgress() }
                // This branch covers both a failed load and an empty result; state.error picks the
                // message, and Retry forces a fresh load either way.
                stations.isEmpty() -> item {
                    Column(Modifier.fillMaxWidth().padding(vertical = 12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(if (state.error != null) "No se pudo cargar Música Nica" else "Sin estaciones disponibles", color = CatedralWhite, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(12.dp))
                        Button(onClick = { viewModel.loadMusicaNica(stationQuery, forceRefresh = true) }, colors = ButtonDefaults.buttonColors(containerColor = CatedralOrange)) { Text("Reintentar") }
                    }
                }
                else -> {
                    // Station ids are unique: loadMoreMusicaNica merges pages with distinctBy id.
                    items(stations, key = { it.id }) { station -> MusicaStationRow(station, onOpenStation) }
                    // Load-more shows while pages remain. For example, page 2 of 3 shows it, while
                    // page 3 of 3 hides it.
                    if (data != null && data.pagination.page < data.pagination.totalPages) {
                        item { MusicaLoadMore(state.loadingMore) { viewModel.loadMoreMusicaNica() } }
                    }
                }
            }

            // ── Catálogo completo ──
            item { Text("Catálogo completo", color = CatedralWhite, fontWeight = FontWeight.Bold, fontSize = 18.sp, modifier = Modifier.padding(top = 12.dp)) }
            // The flow is collected above, so signing in or out switches this section on the next
            // recomposition.
            if (!loggedIn) {
                // The account screen is reached from the top bar's "Mi cuenta" action.
                item { Text("Inicia sesión en Mi cuenta para escuchar el catálogo completo de Música Nica.", color = CatedralMuted) }
            } else {
                item {
                    // Same pattern as the station search, but calling the catalogue loader with
                    // its own query.
                    MusicaSearchField(trackQuery, "Buscar canciones") {
                        trackQuery = it
                        viewModel.loadAllMusicaTracks(it)
                    }
                }
                item {
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Plays the catalogue from the first playable track in order, replacing
                        // whatever queue is playing.
                        Button(
                            onClick = { viewModel.playAllMusicCatalog(audioPlayer, 0, shuffleMode = false, forceReplaceQueue = true) },
                            enabled = tracks.isNotEmpty(),
                            colors = ButtonDefaults.buttonColors(containerColor = CatedralOrange)
                        ) { Text("Reproducir todo") }
                        // A negative start with shuffle on lets the ViewModel pick a random track.
                        OutlinedButton(
                            onClick = { viewModel.playAllMusicCatalog(audioPlayer, -1, shuffleMode = true, forceReplaceQueue = true) },
                            enabled = tracks.isNotEmpty()
                        ) { Text("Aleatorio", color = CatedralWhite) }
                    }
                }
                // A spinner appears only before the first catalogue data arrives; an error or an
                // empty result both fall through to the message below.
                if (tracksState.loading && tracksState.data == null) {
                    item { MusicaProgress() }
                } else if (tracks.isEmpty()) {
                    item { Text(if (tracksState.error != null) "No se pudo cargar el catálogo" else "Sin canciones disponibles", color = CatedralMuted) }
                } else {
                    // Tracks without audio stay in the list but cannot be tapped.
                    itemsIndexed(tracks) { index, track ->
                        // The catalogue queue leaves out tracks without audio, so the start index
                        // counts only the playable tracks before this one.
                        val queueIndex = tracks.subList(0, index).count { it.audioUrl.isNotBlank() }
                        MusicaTrackRow(track, enabled = track.audioUrl.isNotBlank()) {
                            // The shuffle and queue-replacement arguments are omitted here, so
                            // their defaults apply.
                            viewModel.playAllMusicCatalog(audioPlayer, queueIndex)
                        }
                    }
                    val pagination = tracksState.data?.pagination
                    // Same page check as the stations, against the catalogue's own pagination.
                    if (pagination != null && pagination.page < pagination.totalPages) {
                        item { MusicaLoadMore(tracksState.loadingMore) { viewModel.loadMoreAllTracks() } }
                    }
                }
            }
        }
    }
}

/**
 * Stateless field: the caller owns the text and decides what each change triggers.
 */
@Composable
private fun MusicaSearchField(value: String, placeholder: String, onValueChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text(placeholder) },
        singleLine = true,
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = CatedralWhite,
            unfocusedTextColor = CatedralWhite,
            focusedBorderColor = CatedralOrange,
            unfocusedBorderColor = CatedralDivider
        )
    )
}

@Composable
private fun MusicaProgress() {
    Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = CatedralOrange) }
}

/**
 * Shared by both lists; each caller passes its own loadingMore flag and loader.
 */
@Composable
private fun MusicaLoadMore(loadingMore: Boolean, onLoadMore: () -> Unit) {
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        // While a page loads the spinner replaces the button, so it can't request twice.
        if (loadingMore) CircularProgressIndicator(modifier = Modifier.size(28.dp), color = CatedralOrange, strokeWidth = 2.5.dp)
        else OutlinedButton(onClick = onLoadMore) { Text("Cargar más", color = CatedralWhite) }
    }
}

/**
 * A tap passes only the station id; the caller handles navigation.
 */
@Composable
private fun MusicaStationRow(station: StationDto, onOpenStation: (Int) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable { onOpenStation(station.id) },
        verticalAlignment = Alignment.CenterVertically
    ) {
        CatedralAsyncImage(url = station.image, contentDescription = station.title, modifier = Modifier.size(64.dp).clip(RoundedCornerShape(10.dp)))
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Text(station.title, color = CatedralWhite, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            if (station.excerpt.isNotBlank()) Text(station.excerpt, color = CatedralMuted, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}

@Composable
private fun MusicaTrackRow(track: TrackDto, enabled: Boolean, onPlay: () -> Unit) {
    Column(Modifier.fillMaxWidth().clickable(enabled = enabled, onClick = onPlay).padding(vertical = 4.dp)) {
        Text(track.title, color = if (enabled) CatedralWhite else CatedralMuted, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // When the artist is blank, the station's title fills the second line.
        Text(track.artist.ifBlank { track.stationTitle }, color = CatedralMuted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
