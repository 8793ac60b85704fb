/*
 * Reloads page 1 of galerias from the repository and publishes the data with its offline-cache
 * flag.
 */
package com.jaldeza.app.ui.viewmodel

internal class RefreshGaleriasAction(
    private val model: MainViewModel,
) {
    suspend fun execute(): Boolean {
        val result = model.repo.getGalerias(1, true)
        result.onSuccess { (data, isOffline) ->
            model._galerias.value = UiState(loading = false, data = data, isOfflineCache = isOffline)
        }
        // A failure leaves the previous state untouched and returns false.
        return result.isSuccess
    }
}
