/*
 * Uploads locally queued music-play records to the server in batches and deletes the rows the
 * server acknowledges. flushPendingQueue does the upload under a shared mutex, so flushes started
 * from different places run one after another. enqueueOneTimeFlush schedules a unique WorkManager
 * job that waits for a network connection. registerNetworkReconnectFlush starts a flush in the
 * caller's scope each time a network with internet capability becomes available. Errors from the
 * DAO, API, WorkManager and ConnectivityManager are caught by runCatching instead of being thrown.
 */
package com.jaldeza.app.audio

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.jaldeza.app.data.local.MusicPlayQueueDao
import com.jaldeza.app.data.local.SessionManager
import com.jaldeza.app.data.remote.CatedralApiService
import com.jaldeza.app.data.remote.dto.MusicTrackBatchRequest
import com.jaldeza.app.data.remote.dto.MusicTrackEventRequest
import com.jaldeza.app.notifications.CatedralNotificationWorker
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object MusicPlaybackSyncHelper {
    private const val ONE_TIME_FLUSH_WORK = "cm_music_play_flush_once"
    /**
     * Held for a whole flush, so two flushes in this process never send the same pending rows at
     * the same time.
     */
    private val flushMutex = Mutex()

    suspend fun flushPendingQueue(
        api: CatedralApiService,
        queueDao: MusicPlayQueueDao,
        sessionManager: SessionManager
    ): Boolean = flushMutex.withLock {
        // Read once per flush and used for any queued row whose own deviceId is blank.
        val fallbackDeviceId = sessionManager.getOrCreateDeviceUuid()
        // Set to false when the API call fails or the ack names no rows. A failed DAO read counts
        // as an empty queue, so the flush ends and returns true.
        var ok = true
        while (true) {
            // Reads at most 40 pending rows per round.
            val pending = runCatching { queueDao.getPending(40) }.getOrDefault(emptyList())
            if (pending.isEmpty()) break

            val events = pending.map { item ->
                MusicTrackEventRequest(
                    playSessionId = item.playSessionId,
                    trackKey = item.trackKey,
                    stationId = item.stationId,
                    trackTitle = item.trackTitle,
                    artistName = item.artistName,
                    albumName = item.albumName,
                    audioUrl = item.audioUrl,
                    deviceId = item.deviceId.ifBlank { fallbackDeviceId },
                    durationSec = item.durationSec,
                    listenedSec = item.listenedSec,
                    positionSec = item.positionSec,
                    eventType = item.lastEvent,
                    completed = item.completed,
                    pauseCount = item.pauseCount,
                    resumeCount = item.resumeCount,
                    seekForwardCount = item.seekForwardCount,
                    seekBackwardCount = item.seekBackwardCount,
                    startedAtMs = item.startedAtMs
                )
            }

            // Any exception from the call becomes null. The flush then stops and returns false,
            // and the rows stay queued for a later attempt.
            val ack = runCatching { api.trackMusicBatch(MusicTrackBatchRequest(events)) }.getOrNull()
            if (ack == null) {
                ok = false
                break
            }

            // Prefer the ids the server acknowledged; otherwise treat the whole batch as synced if anything was processed.
            val ids = when {
                ack.playSessionIds.isNotEmpty() -> ack.playSessionIds
                ack.processed > 0 -> pending.map { it.playSessionId }
                else -> emptyList()
            }
            // Nothing is deleted in this case, so looping again would fetch the same rows. The
            // flush stops here instead.
            if (ids.isEmpty()) {
                ok = false
                break
            }

            // Deletes only the listed ids, so rows the server left out stay queued.
            runCatching { queueDao.deleteBySessionIds(ids) }
            // A short batch means the queue is drained. For example, 95 rows are sent as 40, then
            // 40, then 15, and the flush stops after the last batch.
            if (pending.size < 40) break
        }
        ok
    }

    /**
     * Runs the worker only once a network is connected. If the worker asks for a retry, the waits
     * grow exponentially from 30 seconds.
     */
    fun enqueueOneTimeFlush(context: Context) {
        runCatching {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            val request = OneTimeWorkRequest.Builder(CatedralNotificationWorker::class.java)
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
            // KEEP leaves a pending or running request under this name alone, so repeated calls
            // leave a single queued flush and never cut one short.
            WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
                ONE_TIME_FLUSH_WORK,
                ExistingWorkPolicy.KEEP,
                request
            )
        }
    }

    /**
     * Each reconnect launches a flush, and the mutex makes overlapping flushes wait their turn.
     */
    fun registerNetworkReconnectFlush(
        context: Context,
        appScope: CoroutineScope,
        api: CatedralApiService,
        queueDao: MusicPlayQueueDao,
        sessionManager: SessionManager
    ) {
        runCatching {
            // Returns without registering if the connectivity service is unavailable.
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return@runCatching
            val request = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()
            cm.registerNetworkCallback(request, object : ConnectivityManager.NetworkCallback() {
                // Can fire once for each network that matches the request.
                override fun onAvailable(network: Network) {
                    appScope.launch {
                        flushPendingQueue(api, queueDao, sessionManager)
                    }
                }
            })
        }
    }
}
