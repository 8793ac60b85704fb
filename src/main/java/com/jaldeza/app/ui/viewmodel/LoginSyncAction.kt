/*
 * Notifies the notification sync manager of an auth change, skipped when it is null.
 */
package com.jaldeza.app.ui.viewmodel

internal class LoginSyncAction(
    private val model: MainViewModel,
) {
    suspend fun execute() {
        model.notificationSyncManager?.onAuthChanged()
    }
}
