/*
 * Reloads home from the repository and publishes the data with its offline-cache flag.
 */
package com.jaldeza.app.ui.viewmodel

internal class RefreshHomeAction(
    private val model: MainViewModel,
) {
    suspend fun execute(): Boolean {
        val result = model.repo.getHome(true)
        result.onSuccess { (data, isOffline) ->
            model._home.value = UiState(loading = false, data = data, isOfflineCache = isOffline)
        }
        // A failure leaves the previous state untouched and returns false.
        return result.isSuccess
    }
}
