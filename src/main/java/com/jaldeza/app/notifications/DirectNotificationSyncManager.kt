/*
 * Keeps this device's notifications in step with the backend without a push service.
 * registerDevice reports the device to the API. syncNotifications pulls the feed, posts unseen
 * items as Android notifications and acknowledges each outcome. markNotificationRead reports when
 * one is opened. The local delivered-notification table is the shared state: an item whose id is
 * found there is only re-acknowledged and never posted again. Syncs are serialized by one mutex,
 * and network and database work runs on the IO dispatcher.
 */
package com.jaldeza.app.notifications

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.jaldeza.app.MainActivity
import com.jaldeza.app.R
import com.jaldeza.app.data.local.CatedralDatabase
import com.jaldeza.app.data.local.DeliveredNotificationEntity
import com.jaldeza.app.data.local.SessionManager
import com.jaldeza.app.data.remote.CatedralApiService
import com.jaldeza.app.data.remote.NetworkModule
import com.jaldeza.app.data.remote.dto.DeviceRegisterRequest
import com.jaldeza.app.data.remote.dto.NotificationAckEventDto
import com.jaldeza.app.data.remote.dto.NotificationAckRequest
import com.jaldeza.app.data.remote.dto.NotificationFeedItemDto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.Request

/**
 * Motor propio de notificaciones.
 *
 * - registra/actualiza el dispositivo en la API
 * - consulta el feed de notificaciones
 * - evita duplicados con la base de datos local
 * - muestra Android Notification con icono pequeño + imagen grande
 * - confirma recepción/lectura al backend
 */
class DirectNotificationSyncManager(
    private val context: Context,
    private val sessionManager: SessionManager,
    private val apiService: CatedralApiService,
    database: CatedralDatabase
) {
    /**
     * DAO for notifications already posted; a later sync checks it so the same feed item is not
     * shown twice.
     */
    private val notifDao = database.deliveredNotificationDao()
    /**
     * Serializes syncNotifications so overlapping calls, such as onAuthChanged during another
     * sync, cannot both see an item as unseen and post it twice.
     */
    private val syncMutex = Mutex()

    /**
     * Returns the API's registered flag, or false on any exception, so callers never receive a
     * network error. The action string is sent unchanged.
     */
    suspend fun registerDevice(action: String = "register"): Boolean = withContext(Dispatchers.IO) {
        val uuid = sessionManager.getOrCreateDeviceUuid()
        // explicitGuest is true when no user is logged in or when the action is "logout", so a
        // logged-in user calling with "logout" is already reported as a guest. A blank Build.MODEL
        // falls back to "Android".
        val request = DeviceRegisterRequest(
            deviceUuid = uuid,
            deviceModel = Build.MODEL?.takeIf { it.isNotBlank() } ?: "Android",
            deviceManufacturer = Build.MANUFACTURER ?: "",
            osVersion = "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})",
            appVersion = "1.0.1 (2)",
            platform = "android",
            action = action,
            explicitGuest = !sessionManager.isLoggedIn() || action == "logout"
        )
        try {
            apiService.registerDevice(request).registered
        } catch (e: Exception) {
            Log.w(TAG, "Device registration ($action) failed: ${e.message}")
            false
        }
    }

    /**
     * The registration result is ignored; the sync runs whether or not registration succeeded.
     */
    suspend fun onAuthChanged() {
        registerDevice("register")
        syncNotifications(showLocalNotifications = true)
    }

    /**
     * Returns how many notifications were actually posted in this call. A failed feed request
     * yields 0 instead of throwing.
     */
    suspend fun syncNotifications(showLocalNotifications: Boolean = true): Int = syncMutex.withLock {
        withContext(Dispatchers.IO) {
            val uuid = sessionManager.getOrCreateDeviceUuid()
            val feed = try {
                apiService.getNotificationsFeed(uuid, 0, 30, 0)
            } catch (e: Exception) {
                Log.w(TAG, "Direct notification feed sync failed: ${e.message}")
                return@withContext 0
            }

            // An empty feed sends no acknowledgement at all.
            if (feed.items.isEmpty()) return@withContext 0

            val events = mutableListOf<NotificationAckEventDto>()
            var shownCount = 0

            for (item in feed.items) {
                // A database error here counts as "not shown yet", so the item may be posted
                // again. Items already shown are re-acked as received, so the backend still learns
                // of delivery if an earlier ack was lost.
                if (runCatching { notifDao.isAlreadyShown(item.id) }.getOrDefault(false)) {
                    events.add(NotificationAckEventDto(item.id, "received"))
                    continue
                }

                // With showLocalNotifications false, unseen items get no event and are not stored,
                // so they stay unseen and are offered again on the next sync.
                if (showLocalNotifications) {
                    // Without permission the item is reported as sync_error and not stored, so it
                    // is retried on every later sync until permission is granted.
                    if (!hasNotificationPermission()) {
                        events.add(
                            NotificationAckEventDto(
                                notificationId = item.id,
                                status = "sync_error",
                                errorMessage = "Permiso POST_NOTIFICATIONS no concedido en Android"
                            )
                        )
                        continue
                    }

                    val posted = showLocalNotification(item)
                    if (posted) {
                        // The row is stored only after notify succeeded. If the insert throws, the
                        // exception leaves this method and no ack is sent for the batch.
                        shownCount++
                        notifDao.insertIfAbsent(
                            DeliveredNotificationEntity(
                                notificationId = item.id,
                                title = item.title,
                                body = item.body,
                                imageUrl = item.imageUrl,
                                category = item.category,
                                deepLink = item.deepLink,
                                createdAt = item.createdAt,
                                deliveryStatus = "received",
                                shownAtMs = System.currentTimeMillis(),
                                readAtMs = 0L
                            )
                        )
                        events.add(NotificationAckEventDto(item.id, "received"))
                    } else {
                        events.add(
                            NotificationAckEventDto(
                                notificationId = item.id,
                                status = "sync_error",
                                errorMessage = "No se pudo mostrar la notificación local en Android"
                            )
                        )
                    }
                }
            }

            // One batched request acknowledges every item. A failure is only logged, and stored
            // items are re-acked as received on the next sync.
            if (events.isNotEmpty()) {
                runCatching {
                    apiService.ackNotifications(NotificationAckRequest(deviceUuid = uuid, events = events))
                }.onFailure { e ->
                    Log.w(TAG, "Notification ack failed: ${e.message}")
                }
            }
            shownCount
        }
    }

    /**
     * Ids of zero or below are ignored. The local row is marked read before the API call, so if
     * the local update throws, the API call is skipped; both failures are only logged.
     */
    suspend fun markNotificationRead(notificationId: Int) {
        if (notificationId <= 0) return
        withContext(Dispatchers.IO) {
            runCatching {
                notifDao.markRead(notificationId, System.currentTimeMillis())
                apiService.markNotificationsRead(
                    NotificationAckRequest(
                        deviceUuid = sessionManager.getOrCreateDeviceUuid(),
                        events = listOf(NotificationAckEventDto(notificationId, "read"))
                    )
                )
            }.onFailure { e -> Log.w(TAG, "Mark notification read failed: ${e.message}") }
        }
    }

    /**
     * Before Android 13 (TIRAMISU), posting needs no runtime permission, so the check passes.
     */
    private fun hasNotificationPermission(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

    /**
     * Returns false instead of throwing so the sync can report a sync_error for this item. It runs
     * synchronously, including the image download.
     */
    private fun showLocalNotification(item: NotificationFeedItemDto): Boolean {
        return try {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return false
            // Creating a channel with an existing id does not add a second channel, so repeating
            // this for every notification keeps a single channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel(
                    CHANNEL_ID,
                    CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    description = "Notificaciones oficiales de Catedral Musical"
                    enableVibration(true)
                }
                nm.createNotificationChannel(channel)
            }

            // A non-blank deep link becomes the intent data, still aimed explicitly at
            // MainActivity. In both cases the intent carries the notification id in
            // EXTRA_NOTIFICATION_ID.
            val intent = if (!item.deepLink.isNullOrBlank()) {
                Intent(Intent.ACTION_VIEW, Uri.parse(item.deepLink), context, MainActivity::class.java)
            } else {
                Intent(context, MainActivity::class.java)
            }.apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra(EXTRA_NOTIFICATION_ID, item.id)
            }

            // Using item.id as the request code gives each notification its own PendingIntent.
            // With a shared code, FLAG_UPDATE_CURRENT would overwrite the extras of the earlier
            // ones.
            val pendingIntent = PendingIntent.getActivity(
                context,
                item.id,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            val builder = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(item.title.takeIf { it.isNotBlank() } ?: "Catedral Musical")
                .setContentText(item.body)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)

            // Any failure in the download yields null, and the notification falls back to the
            // text-only big style.
            val bitmap = item.imageUrl
                ?.takeIf { it.isNotBlank() }
                ?.let { fetchNotificationBitmap(it) }

            if (bitmap != null) {
                // When the notification is expanded, bigLargeIcon(null) hides the large icon so
                // the picture is not shown twice.
                builder
                    // La imagen grande aparece a la derecha cuando Android la soporta.
                    .setLargeIcon(bitmap)
                    .setStyle(
                        NotificationCompat.BigPictureStyle()
                            .bigPicture(bitmap)
                            .bigLargeIcon(null as Bitmap?)
                            .setSummaryText(item.body)
                    )
            } else {
                builder.setStyle(NotificationCompat.BigTextStyle().bigText(item.body))
            }

            // The tag plus item.id identifies the notification, so posting the same id again
            // replaces the existing one instead of adding another.
            nm.notify(NOTIFICATION_TAG, item.id, builder.build())
            true
        } catch (e: Exception) {
            Log.e(TAG, "Error showing local notification #${item.id}: ${e.message}", e)
            false
        }
    }

    /**
     * Performs a blocking download on the caller's thread. It returns null for a non-success
     * status, a missing body, more than MAX_IMAGE_BYTES, or bytes that do not decode. It catches
     * Throwable, so errors such as running out of memory while decoding also fall back.
     */
    private fun fetchNotificationBitmap(url: String): Bitmap? {
        return try {
            val request = Request.Builder().url(url).get().build()
            NetworkModule.publicHttpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return null
                val bytes = response.body?.bytes() ?: return null
                // The size is checked only after the whole body has been read into memory.
                if (bytes.size > MAX_IMAGE_BYTES) return null
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            }
        } catch (_: Throwable) {
            // Si la imagen no carga, mantenemos el título/cuerpo y el icono pequeño.
            null
        }
    }

    companion object {
        private const val TAG = "CMDirectNotifSync"
        private const val CHANNEL_ID = "cm_direct_updates"
        private const val CHANNEL_NAME = "Actualizaciones Catedral Musical"
        private const val NOTIFICATION_TAG = "cm_direct_notif"
        /**
         * Public, unlike the other constants, because it names the extra that the tap intent
         * carries to MainActivity.
         */
        const val EXTRA_NOTIFICATION_ID = "cm_notification_id"
        /**
         * 4 * 1024 * 1024 = 4,194,304 bytes. A 5,000,000-byte image is dropped and the
         * notification shows without a picture.
         */
        private const val MAX_IMAGE_BYTES = 4 * 1024 * 1024
    }
}
