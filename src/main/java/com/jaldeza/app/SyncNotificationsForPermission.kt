package com.jaldeza.app

import com.jaldeza.app.notifications.DirectNotificationSyncManager

/**
 * Runs a forced notification sync through the application's sync manager
 * after the notification permission request.
 */
suspend fun syncNotificationsForPermission(app: CatedralApplication) {
    val notificationSyncManager: DirectNotificationSyncManager = app.notificationSyncManager
    // The true argument is what makes this the forced sync described above.
    notificationSyncManager.syncNotifications(true)
}
