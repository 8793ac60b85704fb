/*
 * Reloads page 1 of musica for the current search query and publishes the data with its
 * offline-cache flag.
 */
package com.jaldeza.app.ui.viewmodel

internal class RefreshMusicaAction(
    private val model: MainViewModel,
) {
    suspend fun execute(): Boolean {
        val result = model.repo.getMusicaNica(1, model.activeMusicaQuery, true)
        result.onSuccess { (data, isOffline) -> model._musica.value = UiState(loading = false, data = data, isOfflineCache = isOffline) }
        // A failure keeps the old state and returns false.
        return result.isSuccess
    }
}
