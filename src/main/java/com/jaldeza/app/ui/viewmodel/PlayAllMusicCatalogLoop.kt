package com.jaldeza.app.ui.viewmodel

import com.jaldeza.app.audio.AudioPlayerManager
import com.jaldeza.app.audio.MusicCatalogSorter
import com.jaldeza.app.audio.toQueueTrack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

/**
 * Carga las páginas restantes y añade sus tracks al final de la queue ya activa.
 *
 * Se detiene si falla una página, si la sesión termina o si cambia la búsqueda.
 *
 * Side effects:
 *   - Red para páginas puntuales.
 *   - Actualiza `_allTracks`.
 *   - `audioPlayer.appendQueueTracks(...)`.
 */
internal class PlayAllMusicCatalogLoop(
    private val startPage: Int,
    private val totalPages: Int,
    private val model: MainViewModel,
    private val querySnapshot: String,
    private val audioPlayer: AudioPlayerManager,
) {
    suspend fun CoroutineScope.execute() {
        // Inclusive range; nothing is fetched when startPage exceeds totalPages.
        for (pageNumber in startPage..totalPages) {
            if (!isActive) return
            if (!model.repo.session.isLoggedIn()) return
            if (querySnapshot != model.activeAllTracksQuery) return

            val pageResult = model.repo.getAllMusicaTracks(pageNumber, 30, querySnapshot)
            // A failed page ends the loop; later pages are never requested.
            val data = pageResult.getOrNull()?.first ?: return

            // Rechecked after the fetch, so a logout or new search during the request discards
            // this page.
            if (!isActive) return
            if (!model.repo.session.isLoggedIn()) return
            if (querySnapshot != model.activeAllTracksQuery) return

            val currentData = model._allTracks.value.data ?: return
            // Dedupes by trackKey, or by audioUrl when the key is blank; the first copy wins.
            val mergedTracks = (currentData.tracks + data.tracks)
                .distinctBy { it.trackKey.ifBlank { it.audioUrl } }
                .let(MusicCatalogSorter::sortTracks)

            model._allTracks.value = model._allTracks.value.copy(
                data = currentData.copy(
                    tracks = mergedTracks,
                    pagination = data.pagination,
                ),
            )

            // Tracks without audioUrl stay in the list but never reach the queue, nor do tracks
            // already loaded.
            val loadedKeys = currentData.tracks.map { it.trackKey.ifBlank { it.audioUrl } }.toSet()
            val appendedQueueTracks = data.tracks
                .filter { it.audioUrl.isNotBlank() && it.trackKey.ifBlank { it.audioUrl } !in loadedKeys }
                .mapIndexed { index, track -> track.toQueueTrack(fallbackIndex = index) }
            audioPlayer.appendQueueTracks(appendedQueueTracks)
        }
    }
}
