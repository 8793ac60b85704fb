/*
 * Holds an immutable snapshot of one section's load state; the defaults describe a first load with
 * no data yet.
 */
package com.jaldeza.app.ui.viewmodel

data class UiState<T>(
    val loading: Boolean = true,
    val isRefreshing: Boolean = false,
    val loadingMore: Boolean = false,
    val data: T? = null,
    val isOfflineCache: Boolean = false,
    val error: String? = null
)
