/*
 * Collects login-state emissions and, on logout, stops catalog queueing and clears the all-tracks
 * query, its UI state and the protected music cache.
 */
package com.jaldeza.app.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector

internal class LoginStateCollector(
    private val model: MainViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(isLoggedIn: Boolean) {
        // True emissions leave everything unchanged.
        if (!isLoggedIn) {
            model.catalogQueueJob?.cancel()
            model.activeAllTracksQuery = ""
            model._allTracks.value = UiState(loading = false, data = null, error = null)
            model.repo.clearProtectedMusicCache()
        }
    }
}
