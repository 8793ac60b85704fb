/*
 * Builds a MainViewModel from the shared repository, API service and optional notification sync
 * manager for whichever view model class is requested.
 */
package com.jaldeza.app.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.jaldeza.app.data.remote.CatedralApiService
import com.jaldeza.app.data.repository.CatedralRepository
import com.jaldeza.app.notifications.DirectNotificationSyncManager

class MainViewModelFactory(
    private val repo: CatedralRepository,
    private val api: CatedralApiService,
    private val notificationSyncManager: DirectNotificationSyncManager? = null,
) : ViewModelProvider.Factory {
    /**
     * The cast to T is unchecked, and every requested modelClass gets a MainViewModel, so callers
     * must ask for MainViewModel.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = MainViewModel(repo, api, notificationSyncManager) as T
}
