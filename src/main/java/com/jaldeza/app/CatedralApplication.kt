/*
 * Builds the app-wide objects once at process start, in the order their constructors need them:
 * session, API service, database, repository, audio player and notification sync manager. It then
 * schedules periodic notification sync and registers a reconnect hook that flushes queued music
 * plays. On a background scope it registers the device, syncs notifications and flushes the play
 * queue. It also serves as the image loader factory, supplying a loader with memory and disk
 * caches that can later be cleared.
 */
package com.jaldeza.app

import android.app.Application
import android.content.Context
import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.Uri
import coil3.disk.DiskCache
import coil3.disk.directory
import coil3.memory.MemoryCache
import coil3.network.okhttp.OkHttpNetworkFetcherFactory
import coil3.request.crossfade
import com.jaldeza.app.audio.AudioPlayerManager
import com.jaldeza.app.audio.MusicPlaybackSyncHelper
import com.jaldeza.app.data.local.CatedralDatabase
import com.jaldeza.app.data.local.SessionManager
import com.jaldeza.app.data.remote.CatedralApiService
import com.jaldeza.app.data.remote.NetworkModule
import com.jaldeza.app.data.repository.CatedralRepository
import com.jaldeza.app.notifications.CatedralNotificationWorker
import com.jaldeza.app.notifications.DirectNotificationSyncManager
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

open class CatedralApplication : Application(), SingletonImageLoader.Factory {

    /**
     * SupervisorJob keeps one failing launched task from cancelling the scope's other tasks, and
     * the IO dispatcher keeps network and database work off the main thread.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Other code can read these properties, but they are assigned only in onCreate; reading one
     * earlier throws UninitializedPropertyAccessException.
     */
    lateinit var apiService: CatedralApiService
        private set

    lateinit var database: CatedralDatabase
        private set

    lateinit var repository: CatedralRepository
        private set

    lateinit var audioPlayer: AudioPlayerManager
        private set

    lateinit var sessionManager: SessionManager
        private set

    lateinit var notificationSyncManager: DirectNotificationSyncManager
        private set

    override fun onCreate() {
        super.onCreate()
        // The order matters: the API service needs sessionManager, and the repository needs the
        // API service, database and session, so each must be assigned before a later line uses it.
        sessionManager = SessionManager(this)
        apiService = NetworkModule.createApiService(sessionManager)
        database = CatedralDatabase.getInstance(this)
        repository = CatedralRepository(apiService, database, sessionManager)
        audioPlayer = AudioPlayerManager(this)
        notificationSyncManager = DirectNotificationSyncManager(
            this,
            sessionManager,
            apiService,
            database
        )
        CatedralNotificationWorker.schedulePeriodicSync(this)

        MusicPlaybackSyncHelper.registerNetworkReconnectFlush(
            this,
            appScope,
            apiService,
            database.musicPlayQueueDao(),
            sessionManager
        )

        // All three steps run one after another in a single coroutine, so the queue flush starts
        // only after registration and notification sync return.
        appScope.launch {
            notificationSyncManager.registerDevice("register")
            notificationSyncManager.syncNotifications(true)
            MusicPlaybackSyncHelper.flushPendingQueue(
                apiService,
                database.musicPlayQueueDao(),
                sessionManager
            )
        }
    }

    override fun newImageLoader(context: Context): ImageLoader {
        // The disk cache sits inside the app cache directory, which the system may empty when
        // storage runs low.
        val imageCacheDir = File(cacheDir, IMAGE_CACHE_DIR)
        return ImageLoader.Builder(context)
            .components {
                // Network fetches for Uri data go through the shared public OkHttp client.
                add(
                    OkHttpNetworkFetcherFactory(callFactory = { NetworkModule.publicHttpClient }),
                    Uri::class
                )
            }
            .memoryCache {
                // Caps the memory cache at 25% of the memory budget that the image library works
                // out for this context.
                MemoryCache.Builder()
                    .maxSizePercent(context, percent = 0.25)
                    .build()
            }
            .diskCache {
                DiskCache.Builder()
                    .directory(imageCacheDir)
                    .maxSizeBytes(IMAGE_CACHE_MAX_BYTES)
                    .build()
            }
            .crossfade(true)
            .build()
    }

    /**
     * Runs on IO, and each clear is wrapped in runCatching, so if one fails the other still runs
     * and nothing is thrown to the caller.
     */
    suspend fun clearImageCacheOnly() {
        withContext(Dispatchers.IO) {
            val imageLoader = SingletonImageLoader.get(this@CatedralApplication)
            runCatching { imageLoader.memoryCache?.clear() }
            runCatching { imageLoader.diskCache?.clear() }
        }
    }

    companion object {
        private const val IMAGE_CACHE_DIR = "cm_image_cache"
        /**
         * 120 × 1024 × 1024 = 125,829,120 bytes, which is 120 MiB.
         */
        private const val IMAGE_CACHE_MAX_BYTES = 120L * 1024L * 1024L
    }
}
