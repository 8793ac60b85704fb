package com.jaldeza.app

/**
 * Runs a forced notification sync through the application's sync manager
 * after the notification permission request.
 */
suspend fun syncNotificationsForPermission(app: CatedralApplication) {
    app.notificationSyncManager.syncNotifications(showLocalNotifications = true)
}
