/*
 * Wraps a Media3 MediaController bound to CatedralPlaybackService and publishes playback as a
 * StateFlow of AudioPlaybackState for the UI. The controller connects asynchronously, so playback
 * commands go through withController: it runs the command at once when connected, or stores it as
 * the one pending action to run when the connection future resolves. A Player.Listener on the
 * controller calls syncStateFromController, which rebuilds queue, index, position, modes and
 * navigation flags from the controller. While playing, a coroutine on the main dispatcher
 * refreshes the position every 400 ms. Several commands write an optimistic state first; stop
 * resets the state, and release cancels the scope and releases the controller.
 */
package com.jaldeza.app.audio

import android.content.ComponentName
import android.content.Context
import androidx.core.content.ContextCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Construction starts the controller connection immediately. The nullable fields below are read
 * and written from main-executor listener callbacks and Dispatchers.Main coroutines.
 */
class AudioPlayerManager(
    context: Context
) {
    /**
     * The application context is kept instead of the caller's, so a short-lived context such as an
     * Activity is not retained by the manager.
     */
    private val appContext = context.applicationContext
    /**
     * SupervisorJob keeps one failed child from cancelling the scope. The Main dispatcher lets the
     * ticker read the controller on the same thread that runs the listener callbacks.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Non-null from the start of a connection attempt onward; reset to null only when the attempt
     * fails or on release, so a later command can reconnect.
     */
    private var controllerFuture: ListenableFuture<MediaController>? = null
    /**
     * Set only after the future resolves successfully; while it is null, commands are deferred.
     */
    private var controller: MediaController? = null
    /**
     * Holds a single deferred command, so a second command issued before the connection completes
     * replaces the first.
     */
    private var pendingAction: ((MediaController) -> Unit)? = null
    private var positionTickerJob: Job? = null

    /**
     * Every update copies the current value, so fields a method does not touch keep their previous
     * values.
     */
    private val _state = MutableStateFlow(AudioPlaybackState())
    val state: StateFlow<AudioPlaybackState> = _state.asStateFlow()

    init {
        ensureControllerConnected()
    }

    private fun ensureControllerConnected() {
        // Returns early while connected or while a connection is still in flight, so at most one
        // future is built at a time.
        if (controller != null || controllerFuture != null) return

        val sessionToken = SessionToken(
            appContext,
            ComponentName(appContext, CatedralPlaybackService::class.java)
        )

        val future = MediaController.Builder(appContext, sessionToken).buildAsync()
        controllerFuture = future

        future.addListener(
            {
                // future.get() throws if the connection failed; runCatching also catches
                // exceptions from the pending action and routes them to the same error state.
                runCatching {
                    val resolvedController = future.get()
                    controller = resolvedController
                    attachControllerListener(resolvedController)
                    syncStateFromController(resolvedController)
                    // The pending action runs only after the listener is attached and the state
                    // has been synced, so the state changes it causes reach the listener.
                    pendingAction?.let { action ->
                        pendingAction = null
                        action(resolvedController)
                    }
                }.onFailure { throwable ->
                    controllerFuture = null
                    // With the future cleared, the next withController call starts a fresh
                    // connection attempt.
                    _state.value = _state.value.copy(
                        isBuffering = false,
                        isPlaying = false,
                        errorMessage = throwable.localizedMessage ?: "No se pudo iniciar el servicio de audio"
                    )
                }
            },
            ContextCompat.getMainExecutor(appContext)
        )
    }

    /**
     * Runs synchronously when connected; otherwise it defers the action and triggers a connection
     * if none is in progress.
     */
    private fun withController(action: (MediaController) -> Unit) {
        val existingController = controller
        if (existingController != null) {
            action(existingController)
            return
        }

        pendingAction = action
        ensureControllerConnected()
    }

    private fun attachControllerListener(targetController: MediaController) {
        // Each callback re-reads the whole state from the controller instead of applying only the
        // changed value.
        targetController.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                syncStateFromController(targetController)
                // The ticker runs only while the player reports it is playing.
                if (isPlaying) {
                    startPositionTicker(targetController)
                } else {
                    stopPositionTicker()
                }
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                syncStateFromController(targetController)
                if (playbackState == Player.STATE_ENDED) {
                    stopPositionTicker()
                }
            }

            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                // A track change clears the error left by the previous track before re-syncing.
                _state.value = _state.value.copy(errorMessage = null)
                syncStateFromController(targetController)
            }

            override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {
                syncStateFromController(targetController)
            }

            override fun onRepeatModeChanged(repeatMode: Int) {
                syncStateFromController(targetController)
            }

            override fun onPlayerError(error: PlaybackException) {
                stopPositionTicker()
                // Network, missing-file and format errors get specific messages; any other code
                // falls back to a generic message with errorCodeName appended.
                val message = when (error.errorCode) {
                    PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
                    PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT ->
                        "Error de conexión al reproducir el audio. Verifica tu internet."
                    PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND,
                    PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS ->
                        "Archivo de audio no disponible en el servidor."
                    PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED,
                    PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED,
                    PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED ->
                        "Formato de audio incompatible en este dispositivo."
                    else -> "No se pudo reproducir esta pista (${error.errorCodeName})."
                }
                _state.value = _state.value.copy(
                    isBuffering = false,
                    isPlaying = false,
                    errorMessage = message
                )
            }
        })
    }

    /**
     * Rebuilds queue and flags from the controller. For example, with count 3 and
     * currentMediaItemIndex 5, safeIndex becomes 2; with count 0 it becomes -1 and currentTrack is
     * null.
     */
    private fun syncStateFromController(targetController: MediaController) {
        val count = targetController.mediaItemCount
        val queue = (0 until count).map { idx ->
            QueueTrack.fromMediaItem(targetController.getMediaItemAt(idx), idx)
        }
        val safeIndex = if (count > 0) targetController.currentMediaItemIndex.coerceIn(0, count - 1) else -1
        val currentTrack = if (safeIndex in queue.indices) queue[safeIndex] else null

        val repeatMode = when (targetController.repeatMode) {
            Player.REPEAT_MODE_ONE -> RepeatModeUi.ONE
            Player.REPEAT_MODE_ALL -> RepeatModeUi.ALL
            else -> RepeatModeUi.OFF
        }
        // An unknown duration is negative, so it is stored as 0, and the position is then left
        // unclamped.
        val duration = targetController.duration.takeIf { it > 0L } ?: 0L
        val position = targetController.currentPosition.coerceAtLeast(0L)

        // With more than one item, hasNext and hasPrevious are true even at the ends, because
        // playNext and playPrevious wrap around; hasPrevious is also true past 3000 ms.
        _state.value = _state.value.copy(
            isPlaying = targetController.isPlaying,
            isBuffering = targetController.playbackState == Player.STATE_BUFFERING,
            currentTrack = currentTrack,
            queue = queue,
            activeIndex = safeIndex,
            positionMs = if (duration > 0L) position.coerceAtMost(duration) else position,
            durationMs = duration,
            shuffleEnabled = targetController.shuffleModeEnabled,
            repeatMode = repeatMode,
            hasNext = targetController.hasNextMediaItem() || count > 1,
            hasPrevious = targetController.hasPreviousMediaItem() || position > 3_000L || count > 1
        )
    }

    private fun startPositionTicker(targetController: MediaController) {
        // Prevents a second ticker when onIsPlayingChanged(true) fires again.
        if (positionTickerJob?.isActive == true) return
        positionTickerJob = scope.launch {
            // The loop ends on its own once playback stops, even if the job is never cancelled.
            while (isActive && targetController.isPlaying) {
                // When the controller reports no duration yet, the last stored duration is kept.
                val duration = targetController.duration.takeIf { it > 0L } ?: _state.value.durationMs
                val position = targetController.currentPosition.coerceAtLeast(0L)
                _state.value = _state.value.copy(
                    positionMs = if (duration > 0L) position.coerceAtMost(duration) else position,
                    durationMs = duration
                )
                delay(400)
            }
        }
    }

    private fun stopPositionTicker() {
        positionTickerJob?.cancel()
        positionTickerJob = null
    }

    /**
     * When the same queue and track are already loaded with no error, shuffle or force option, the
     * call toggles play/pause instead of reloading.
     */
    fun playQueue(
        tracks: List<QueueTrack>,
        startIndex: Int = 0,
        shuffleMode: Boolean? = null,
        forceReplaceQueue: Boolean = false
    ) {
        // startIndex refers to the filtered list. For example, with tracks [a, blank, c] and
        // startIndex 1, the filtered list is [a, c] and index 1 selects c.
        val cleanTracks = tracks.filter { it.audioUrl.isNotBlank() }
        if (cleanTracks.isEmpty()) {
            _state.value = _state.value.copy(errorMessage = "Esta producción no contiene audio reproducible.")
            return
        }

        val safeIndex = startIndex.coerceIn(0, cleanTracks.lastIndex)
        val targetTrack = cleanTracks[safeIndex]
        val current = _state.value.currentTrack
        // Compares audio URLs position by position, so the same tracks in a different order count
        // as a different queue.
        val sameQueue = _state.value.queue.size == cleanTracks.size &&
            _state.value.queue.indices.all { idx -> _state.value.queue[idx].audioUrl == cleanTracks[idx].audioUrl }

        // Requesting the track that is already loaded just toggles playback.
        if (
            !forceReplaceQueue &&
            shuffleMode == null &&
            sameQueue &&
            current?.audioUrl == targetTrack.audioUrl &&
            _state.value.errorMessage == null
        ) {
            togglePlayPause()
            return
        }

        // Optimistic state lets the UI show the target track and buffering before the controller
        // exists or has loaded anything.
        _state.value = _state.value.copy(
            isBuffering = true,
            currentTrack = targetTrack,
            queue = cleanTracks,
            activeIndex = safeIndex,
            positionMs = 0L,
            durationMs = 0L,
            shuffleEnabled = shuffleMode ?: _state.value.shuffleEnabled,
            errorMessage = null
        )

        withController { targetController ->
            if (shuffleMode != null) {
                // Shuffle is applied before setMediaItems, so the new items are loaded with that
                // shuffle mode.
                targetController.shuffleModeEnabled = shuffleMode
            }
            targetController.setMediaItems(
                cleanTracks.map { track -> track.toMediaItem() },
                safeIndex,
                0L
            )
            targetController.prepare()
            targetController.play()
        }
    }

    fun appendQueueTracks(additionalTracks: List<QueueTrack>) {
        val cleanTracks = additionalTracks.filter { it.audioUrl.isNotBlank() }
        if (cleanTracks.isEmpty()) return

        // Nothing is queued if the controller is not yet connected; the action waits as the
        // pending command.
        withController { targetController ->
            // Skip tracks already queued, matched by key or by audio URL.
            val existingKeys = HashSet<String>(targetController.mediaItemCount)
            val existingUrls = HashSet<String>(targetController.mediaItemCount)
            for (i in 0 until targetController.mediaItemCount) {
                val queuedTrack = QueueTrack.fromMediaItem(targetController.getMediaItemAt(i), i)
                if (queuedTrack.trackKey.isNotBlank()) {
                    existingKeys += queuedTrack.trackKey
                }
                if (queuedTrack.audioUrl.isNotBlank()) {
                    existingUrls += queuedTrack.audioUrl
                }
            }

            val toAppend = cleanTracks.filter { track ->
                val keyExists = track.trackKey.isNotBlank() && existingKeys.contains(track.trackKey)
                val urlExists = existingUrls.contains(track.audioUrl)
                !keyExists && !urlExists
            }
            if (toAppend.isEmpty()) return@withController

            targetController.addMediaItems(toAppend.map { it.toMediaItem() })
            // Adding items fires none of the callbacks handled above, so the state is synced
            // explicitly.
            syncStateFromController(targetController)
        }
    }

    fun playTrack(
        url: String,
        title: String,
        artist: String,
        coverUrl: String = "",
        album: String = "",
        stationId: Int = 0
    ) {
        val cleanUrl = normalizeAudioUrl(url)
        if (cleanUrl.isBlank()) return

        // The key combines stationId with the URL hash, so the same URL under another stationId
        // gets a different key.
        val track = QueueTrack(
            trackKey = "track_${stationId}_${cleanUrl.hashCode()}",
            stationId = stationId,
            number = 1,
            title = title,
            artist = artist,
            album = album.ifBlank { artist },
            audioUrl = cleanUrl,
            coverUrl = coverUrl
        )
        // Because no shuffle or force flag is passed, replaying the URL that is already loaded
        // toggles playback.
        playQueue(listOf(track), startIndex = 0)
    }

    fun skipToIndex(index: Int) {
        withController { targetController ->
            if (index < 0 || index >= targetController.mediaItemCount) return@withController
            _state.value = _state.value.copy(isBuffering = true, errorMessage = null)
            targetController.seekTo(index, 0L)
            targetController.prepare()
            targetController.play()
        }
    }

    fun togglePlayPause() {
        withController { targetController ->
            if (targetController.isPlaying) {
                targetController.pause()
            } else {
                _state.value = _state.value.copy(errorMessage = null)
                // An idle player, for example after stop or an error, must be prepared before play
                // can produce audio.
                if (targetController.playbackState == Player.STATE_IDLE || _state.value.errorMessage != null) {
                    targetController.prepare()
                }
                if (targetController.playbackState == Player.STATE_ENDED) {
                    // A finished queue is rewound to position 0 of the current item so that play
                    // restarts it.
                    targetController.seekTo(0L)
                }
                targetController.play()
            }
        }
    }

    fun playNext() {
        withController { targetController ->
            _state.value = _state.value.copy(errorMessage = null)
            when {
                targetController.hasNextMediaItem() -> {
                    targetController.seekToNextMediaItem()
                    targetController.play()
                }
                // With no next item but a non-empty queue, playback wraps to the first item.
                targetController.mediaItemCount > 0 -> {
                    targetController.seekTo(0, 0L)
                    targetController.play()
                }
            }
        }
    }

    fun playPrevious() {
        withController { targetController ->
            _state.value = _state.value.copy(errorMessage = null)
            when {
                // Past 3500 ms the current track is restarted without calling play, so a paused
                // player stays paused.
                targetController.currentPosition > 3_500L -> {
                    targetController.seekTo(0L)
                }
                targetController.hasPreviousMediaItem() -> {
                    targetController.seekToPreviousMediaItem()
                    targetController.play()
                }
                // With no previous item, playback wraps to the last item in the queue.
                targetController.mediaItemCount > 0 -> {
                    targetController.seekTo(targetController.mediaItemCount - 1, 0L)
                    targetController.play()
                }
            }
        }
    }

    fun seekTo(positionMs: Long) {
        withController { targetController ->
            val target = positionMs.coerceAtLeast(0L)
            targetController.seekTo(target)
            // The state is updated right away so a paused player, which has no ticker running,
            // still shows the new position.
            _state.value = _state.value.copy(positionMs = target)
        }
    }

    fun seekForward(deltaMs: Long = 10_000L) {
        withController { targetController ->
            val duration = targetController.duration.takeIf { it > 0L } ?: Long.MAX_VALUE
            val target = (targetController.currentPosition + deltaMs).coerceAtMost(duration)
            targetController.seekTo(target)
            _state.value = _state.value.copy(positionMs = target)
        }
    }

    fun seekBackward(deltaMs: Long = 10_000L) {
        withController { targetController ->
            val target = (targetController.currentPosition - deltaMs).coerceAtLeast(0L)
            targetController.seekTo(target)
            _state.value = _state.value.copy(positionMs = target)
        }
    }

    fun toggleShuffle() {
        withController { targetController ->
            targetController.shuffleModeEnabled = !targetController.shuffleModeEnabled
            syncStateFromController(targetController)
        }
    }

    fun cycleRepeatMode() {
        withController { targetController ->
            targetController.repeatMode = when (targetController.repeatMode) {
                Player.REPEAT_MODE_OFF -> Player.REPEAT_MODE_ALL
                Player.REPEAT_MODE_ALL -> Player.REPEAT_MODE_ONE
                else -> Player.REPEAT_MODE_OFF
            }
            syncStateFromController(targetController)
        }
    }

    fun retryCurrent() {
        withController { targetController ->
            _state.value = _state.value.copy(isBuffering = true, errorMessage = null)
            targetController.prepare()
            targetController.play()
        }
    }

    fun stop() {
        stopPositionTicker()
        // If the controller is not connected, the stop becomes the pending action, while the state
        // below is reset immediately.
        withController { targetController ->
            targetController.stop()
            targetController.clearMediaItems()
        }
        _state.value = AudioPlaybackState()
    }

    fun release() {
        stopPositionTicker()
        // After cancellation the scope launches nothing more, so the position ticker cannot run
        // again.
        scope.cancel()
        controllerFuture?.let { MediaController.releaseFuture(it) }
        controllerFuture = null
        controller = null
    }
}
