package com.jaldeza.app.ui.viewmodel

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Runs all six refreshes concurrently and returns one flag per entry, in list order. A failed
 * result gives false and leaves that section's previous state untouched. A thrown exception
 * cancels the remaining refreshes.
 */
internal suspend fun MainViewModel.refreshContentResults(): List<Boolean> =
    coroutineScope {
        listOf(
            async { refreshHomeSection() },
            async { refreshMusicaSection() },
            async { refreshGaleriasSection() },
            async {
                repo.getEventos(forceRefresh = true)
                    .onSuccess { (dto, off) -> _eventos.value = UiState(loading = false, data = dto, isOfflineCache = off) }
                    .isSuccess
            },
            async {
                repo.getBlog(page = 1, category = activeBlogCategory, query = activeBlogQuery, forceRefresh = true)
                    .onSuccess { (dto, off) -> _blog.value = UiState(loading = false, data = dto, isOfflineCache = off) }
                    .isSuccess
            },
            async {
                // Only reload the full track list when it was loaded before by a logged-in user
                if (repo.session.isLoggedIn() && _allTracks.value.data != null) {
                    // Always reloads from page 1 with 30 items, so any later pages loaded before
                    // are dropped.
                    repo.getAllMusicaTracks(page = 1, 30, query = activeAllTracksQuery, forceRefresh = true)
                        .onSuccess { (dto, off) -> _allTracks.value = UiState(loading = false, data = dto, isOfflineCache = off) }
                        .isSuccess
                } else {
                    // A skipped reload counts as no success, so the result still fails when every
                    // section fails.
                    false
                }
            },
        ).awaitAll()
    }
