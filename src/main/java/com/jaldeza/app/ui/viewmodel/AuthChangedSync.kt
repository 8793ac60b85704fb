/*
 * Asynchronously tells the notification sync manager, if set, that authentication changed.
 */
package com.jaldeza.app.ui.viewmodel

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

internal fun MainViewModel.authChangedSync() {
    viewModelScope.launch {
        notificationSyncManager?.onAuthChanged()
    }
}
