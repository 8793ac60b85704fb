/*
 * Follows one play session per media item through a Media3 Player's listener callbacks. It sums
 * listened time in segments timed with elapsedRealtime and counts pauses, resumes and seeks,
 * marking a session complete when it plays to the end or enough of it has been heard. Each
 * callback changes the session while holding sessionLock and builds a PendingMusicPlayEntity
 * snapshot there, then writes it to the local queue on the IO scope after the lock is released.
 * Closing events and periodic checkpoints also flush the queue through MusicPlaybackSyncHelper,
 * scheduling a one-time background flush when rows stay pending. Call attachToPlayer first;
 * release ends the session, writes it synchronously and cancels the scope.
 */
package com.jaldeza.app.audio

import android.content.Context
import android.os.SystemClock
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import com.jaldeza.app.data.local.MusicPlayQueueDao
import com.jaldeza.app.data.local.PendingMusicPlayEntity
import com.jaldeza.app.data.local.SessionManager
import com.jaldeza.app.data.remote.CatedralApiService
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Rastrea tiempo real escuchado, pausas y eventos de seek por cada reproducción.
 * Persiste en cola local y va actualizando localmente durante progreso.
 */
class PlaybackAnalyticsEngine(
    context: Context,
    private val api: CatedralApiService,
    private val queueDao: MusicPlayQueueDao,
    private val sessionManager: SessionManager
) {
    /**
     * Used only to schedule one-time background flushes, which need a context that does not depend
     * on the caller's lifetime.
     */
    private val appContext = context.applicationContext
    /**
     * SupervisorJob keeps one failed upsert or flush coroutine from cancelling the others; release
     * cancels this scope.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Guards activeSession, every field of the session and both counters below, which are shared
     * by the listener callbacks, the ticker and the stop and release paths.
     */
    private val sessionLock = Any()

    /**
     * Null between a track ending and the next play, and after an explicit stop or release.
     */
    private var activeSession: ActivePlaySession? = null
    private var tickJob: Job? = null
    /**
     * Counts listened time toward the 15 s network checkpoint; reset whenever a flush-due row is
     * built or the session changes.
     */
    private var listenedMsSinceFlush: Long = 0L
    /**
     * Counts listened time toward the 5 s local-only save; also reset by every flush-due
     * checkpoint.
     */
    private var listenedMsSinceLocalPersist: Long = 0L

    fun attachToPlayer(player: Player) {
        synchronized(sessionLock) { syncTrackFromPlayerLocked(player) }

        player.addListener(object : Player.Listener {
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                // Rows are only built inside the lock; the DAO and network work runs after it is
                // released.
                var previousEntity: PendingMusicPlayEntity? = null
                var currentEntity: PendingMusicPlayEntity? = null
                var shouldTick = false

                synchronized(sessionLock) {
                    val nowElapsed = SystemClock.elapsedRealtime()
                    val previous = activeSession
                    if (previous != null) {
                        // The player already reports the new item here, so no player is passed and
                        // the previous track keeps its last recorded position and duration.
                        commitActiveSegmentLocked(previous, null, nowElapsed, keepRunning = false, updatePlayerPosition = false)
                        // A track that never started playing leaves no row.
                        if (previous.hasStartedPlaying) {
                            // AUTO means the previous item played to its end, so it is closed as
                            // complete at its full duration; a skip or seek to another item keeps
                            // its own position and last event.
                            if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO) {
                                previous.completed = true
                                if (previous.durationSec > 0) {
                                    previous.lastPositionSec = previous.durationSec
                                }
                                previous.lastEvent = "complete"
                            }
                            // Setting dirty lets the forced build below emit a closing row even
                            // when listened seconds and completion match the last row, as long as
                            // at least 1 s was heard or the track completed.
                            previous.dirty = true
                            previousEntity = buildPersistEntityIfEligibleLocked(previous, force = true)
                        }
                    }

                    listenedMsSinceFlush = 0L
                    listenedMsSinceLocalPersist = 0L
                    // A new session gets a fresh playSessionId, so even replaying the same item
                    // produces separate rows.
                    activeSession = mediaItem?.let { createSession(QueueTrack.fromMediaItem(it)) }
                    val current = activeSession

                    // When the new item is not yet playing, the session stays unarmed and
                    // onIsPlayingChanged later arms it as an initial start, since
                    // hasStartedPlaying is still false.
                    if (current != null && player.isPlaying) {
                        armSessionPlaybackLocked(current, player, nowElapsed, isInitialStart = true)
                        shouldTick = true
                        currentEntity = buildPersistEntityIfEligibleLocked(current, force = false)
                    }
                }

                if (shouldTick) startTicking(player) else stopTicking()
                // The closing row of the previous track is sent to the network; the new track's
                // row is saved only locally.
                previousEntity?.let { persistAndFlushAsync(it, forceNetwork = true) }
                currentEntity?.let { persistAndFlushAsync(it, forceNetwork = false) }
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                var entityToPersist: PendingMusicPlayEntity? = null
                var shouldFlush = false
                var shouldStartTicking = false

                synchronized(sessionLock) {
                    val nowElapsed = SystemClock.elapsedRealtime()
                    // After STATE_ENDED or a stop the session is null; playing again rebuilds it
                    // from the player's current item, and stays null when the player has no
                    // current item.
                    val current = activeSession ?: if (isPlaying) {
                        syncTrackFromPlayerLocked(player)
                        activeSession
                    } else {
                        null
                    }

                    if (current != null) {
                        if (isPlaying) {
                            if (current.segmentStartElapsedMs == null && current.stalled) {
                                // Playing again after a stall counts time again, with no resume.
                                current.stalled = false
                                current.segmentStartElapsedMs = nowElapsed
                                updatePlayerMetadataLocked(current, player)
                            } else if (current.segmentStartElapsedMs == null) {
                                armSessionPlaybackLocked(current, player, nowElapsed, isInitialStart = !current.hasStartedPlaying)
                            } else {
                                // A segment is already running, so only duration and position are
                                // refreshed and no event is counted.
                                updatePlayerMetadataLocked(current, player)
                            }
                            shouldStartTicking = true
                            entityToPersist = buildPersistEntityIfEligibleLocked(current, force = false)
                        } else {
                            // Closes the running segment and records the position at which
                            // playback halted.
                            commitActiveSegmentLocked(
                                session = current,
                                player = player,
                                nowElapsed = nowElapsed,
                                keepRunning = false,
                                updatePlayerPosition = true
                            )
                            // STATE_ENDED is handled in onPlaybackStateChanged. IDLE counts as a
                            // stop, not a pause. A stall (rebuffering, or after a seek) while play
                            // is still requested is neither.
                            if (current.hasStartedPlaying && player.playbackState != Player.STATE_ENDED) {
                                if (player.playbackState == Player.STATE_IDLE) {
                                    current.lastEvent = "stop"
                                } else if (player.playWhenReady) {
                                    current.stalled = true
                                } else {
                                    current.pauseCount += 1
                                    current.lastEvent = "pause"
                                }
                                current.dirty = true
                                entityToPersist = buildPersistEntityIfEligibleLocked(current, force = true)
                                // Pauses, stalls and stops are flushed to the network only when a
                                // row was actually produced.
                                shouldFlush = entityToPersist != null
                            }
                        }
                    }
                }

                if (shouldStartTicking) startTicking(player) else stopTicking()
                entityToPersist?.let { persistAndFlushAsync(it, forceNetwork = shouldFlush) }
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                var entityToPersist: PendingMusicPlayEntity? = null
                synchronized(sessionLock) {
                    val current = activeSession ?: return@synchronized
                    // Duration is refreshed on every state change, because it can become known
                    // only after the player has prepared the item.
                    if (player.duration > 0) current.durationSec = (player.duration / 1000L).toInt()

                    if (playbackState == Player.STATE_ENDED) {
                        // Position is not read at the end; the completed position is set from the
                        // duration just below.
                        commitActiveSegmentLocked(current, player, SystemClock.elapsedRealtime(), false, false)
                        if (current.hasStartedPlaying) {
                            current.completed = true
                            // With durationSec 200 and lastPositionSec 198 the position becomes
                            // 200; if the duration is unknown (0) the last recorded position is
                            // kept.
                            current.lastPositionSec = current.durationSec.coerceAtLeast(current.lastPositionSec)
                            current.lastEvent = "complete"
                            current.dirty = true
                            entityToPersist = buildPersistEntityIfEligibleLocked(current, force = true)
                        }
                        // Clearing the session means a replay from the end starts a new session
                        // with its own ID.
                        activeSession = null
                        listenedMsSinceFlush = 0L
                        listenedMsSinceLocalPersist = 0L
                    } else if (playbackState == Player.STATE_IDLE && current.hasStartedPlaying) {
                        commitActiveSegmentLocked(current, player, SystemClock.elapsedRealtime(), false, false)
                        current.lastEvent = "stop"
                        // A stall that ends in a stop is over; the next start counts as a resume.
                        current.stalled = false
                        current.dirty = true
                        entityToPersist = buildPersistEntityIfEligibleLocked(current, force = true)
                    }
                }
                // Buffering and READY leave the ticker alone; onIsPlayingChanged decides those.
                when (playbackState) {
                    Player.STATE_ENDED, Player.STATE_IDLE -> stopTicking()
                }
                entityToPersist?.let { persistAndFlushAsync(it, forceNetwork = true) }
            }

            override fun onPlayerError(error: PlaybackException) {
                var entityToPersist: PendingMusicPlayEntity? = null
                synchronized(sessionLock) {
                    val current = activeSession ?: return@synchronized
                    // The position is captured at the point of failure.
                    commitActiveSegmentLocked(current, player, SystemClock.elapsedRealtime(), false, true)
                    if (current.hasStartedPlaying) {
                        current.lastEvent = "error"
                        // As with a stop, a retry after the error counts as a resume.
                        current.stalled = false
                        current.dirty = true
                        entityToPersist = buildPersistEntityIfEligibleLocked(current, force = true)
                    }
                }
                // Rows already built are still saved; ticking stays stopped until
                // onIsPlayingChanged reports playing again.
                stopTicking()
                entityToPersist?.let { persistAndFlushAsync(it, forceNetwork = true) }
            }

            override fun onPositionDiscontinuity(
                oldPosition: Player.PositionInfo,
                newPosition: Player.PositionInfo,
                reason: Int
            ) {
                // Only user seeks are counted; automatic moves to the next item arrive through
                // onMediaItemTransition.
                if (reason != Player.DISCONTINUITY_REASON_SEEK) return
                synchronized(sessionLock) {
                    val current = activeSession ?: return@synchronized
                    // A seek into another item is treated as a track change, not as a seek.
                    if (oldPosition.mediaItemIndex != newPosition.mediaItemIndex) return@synchronized

                    // Listened time is measured by elapsed clock, not by position, so the segment
                    // is closed at the seek and restarted at once if still playing; jumping
                    // neither adds nor removes heard time.
                    commitActiveSegmentLocked(current, player, SystemClock.elapsedRealtime(), player.isPlaying, false)
                    // Jumps within 1.5 s are ignored: from 10 000 ms to 11 000 ms counts nothing,
                    // to 40 000 ms counts one forward seek. No row is built here; the dirty flag
                    // is picked up by the next save.
                    val deltaMs = newPosition.positionMs - oldPosition.positionMs
                    if (deltaMs > 1500L) {
                        current.seekForwardCount += 1
                        current.lastEvent = "seek_forward"
                        current.lastPositionSec = (newPosition.positionMs.coerceAtLeast(0L) / 1000L).toInt()
                        current.dirty = true
                    } else if (deltaMs < -1500L) {
                        current.seekBackwardCount += 1
                        current.lastEvent = "seek_backward"
                        current.lastPositionSec = (newPosition.positionMs.coerceAtLeast(0L) / 1000L).toInt()
                        current.dirty = true
                    }
                }
            }
        })

        // Sends any rows left in the queue from earlier runs.
        scope.launch {
            flushPendingQueueAndScheduleIfNeeded()
        }
    }

    /**
     * Ends the session without waiting for a player callback; a later STATE_IDLE finds no session
     * and adds nothing.
     */
    fun onExplicitStop() {
        stopTicking()

        var entityToPersist: PendingMusicPlayEntity? = null
        synchronized(sessionLock) {
            val current = activeSession
            activeSession = null
            listenedMsSinceFlush = 0L
            listenedMsSinceLocalPersist = 0L
            if (current != null) {
                // No player is passed, so the position stays at its last recorded value.
                commitActiveSegmentLocked(current, null, SystemClock.elapsedRealtime(), keepRunning = false, updatePlayerPosition = false)
                if (current.hasStartedPlaying) {
                    current.lastEvent = "stop"
                    current.dirty = true
                    entityToPersist = buildPersistEntityIfEligibleLocked(current, force = true)
                }
            }
        }
        entityToPersist?.let { persistAndFlushAsync(it, forceNetwork = true) }
    }

    /**
     * Unlike the other paths, this one writes and flushes on the calling thread before the scope
     * is cancelled, so the last row is not lost with it.
     */
    fun release() {
        stopTicking()

        var entityToPersist: PendingMusicPlayEntity? = null
        synchronized(sessionLock) {
            val current = activeSession
            activeSession = null
            listenedMsSinceFlush = 0L
            listenedMsSinceLocalPersist = 0L
            if (current != null) {
                commitActiveSegmentLocked(current, null, SystemClock.elapsedRealtime(), keepRunning = false, updatePlayerPosition = false)
                if (current.hasStartedPlaying) {
                    // Only a start or resume becomes a stop; other last events such as pause,
                    // error or progress are kept as they are.
                    if (current.lastEvent == "start" || current.lastEvent == "resume") {
                        current.lastEvent = "stop"
                    }
                    current.dirty = true
                    entityToPersist = buildPersistEntityIfEligibleLocked(current, force = true)
                }
            }
        }

        // Blocks the caller until the upsert, the flush (at most 2500 ms) and the pending count
        // finish; any failure is swallowed.
        runCatching {
            runBlocking(Dispatchers.IO) {
                // NonCancellable keeps the write and count from being cut off by cancellation;
                // only the flush is bounded, by its own timeout.
                withContext(NonCancellable) {
                    entityToPersist?.let { entity ->
                        runCatching { queueDao.upsert(entity) }
                    }
                    withTimeoutOrNull(2500L) {
                        MusicPlaybackSyncHelper.flushPendingQueue(api, queueDao, sessionManager)
                    }
                    // A failed count is treated as zero, so no background flush is scheduled.
                    val remaining = runCatching { queueDao.countPending() }.getOrDefault(0)
                    if (remaining > 0) {
                        MusicPlaybackSyncHelper.enqueueOneTimeFlush(appContext)
                    }
                }
            }
        }

        // After this, persistAndFlushAsync launches nothing and the engine should not be used
        // again.
        scope.cancel()
    }

    /**
     * Caller must hold sessionLock. The current session is kept when the track key and audio URL
     * both match, so its counters survive; otherwise a fresh session replaces it.
     */
    private fun syncTrackFromPlayerLocked(player: Player) {
        val mediaItem = player.currentMediaItem ?: return
        val track = QueueTrack.fromMediaItem(mediaItem)
        val current = activeSession
        if (current == null || current.track.trackKey != track.trackKey || current.track.audioUrl != track.audioUrl) {
            activeSession = createSession(track)
        }
    }

    /**
     * startedAtMs is wall-clock time and becomes startedAtMs of every row for this session.
     * Durations use elapsedRealtime instead.
     */
    private fun createSession(track: QueueTrack): ActivePlaySession = ActivePlaySession(
        playSessionId = UUID.randomUUID().toString(),
        track = track,
        deviceId = sessionManager.getOrCreateDeviceUuid(),
        startedAtMs = System.currentTimeMillis()
    )

    /**
     * Caller must hold sessionLock. Opens a new timing segment at nowElapsed and records either
     * the first start or one more resume.
     */
    private fun armSessionPlaybackLocked(
        session: ActivePlaySession,
        player: Player,
        nowElapsed: Long,
        isInitialStart: Boolean
    ) {
        updatePlayerMetadataLocked(session, player)
        if (isInitialStart) {
            session.hasStartedPlaying = true
            session.lastEvent = "start"
        } else {
            session.resumeCount += 1
            session.lastEvent = "resume"
        }
        session.segmentStartElapsedMs = nowElapsed
        session.dirty = true
    }

    /**
     * Negative or unknown values from the player are skipped so earlier values are kept.
     */
    private fun updatePlayerMetadataLocked(session: ActivePlaySession, player: Player) {
        if (player.duration > 0) session.durationSec = (player.duration / 1000L).toInt()
        if (player.currentPosition >= 0) session.lastPositionSec = (player.currentPosition / 1000L).toInt()
    }

    /**
     * Caller must hold sessionLock. Adds the running segment to the session and both counters,
     * refreshes player data, checks the listening-based completion rule, then either restarts the
     * segment at nowElapsed or leaves it closed.
     */
    private fun commitActiveSegmentLocked(
        session: ActivePlaySession,
        player: Player?,
        nowElapsed: Long,
        keepRunning: Boolean,
        updatePlayerPosition: Boolean
    ) {
        val segmentStart = session.segmentStartElapsedMs
        if (segmentStart != null) {
            // A negative delta counts as 0 and one segment adds at most 6 h; a segment started at
            // 100 000 and closed at 103 500 adds 3 500 ms.
            val deltaMs = (nowElapsed - segmentStart).coerceIn(0L, MAX_SINGLE_SEGMENT_MS)
            if (deltaMs > 0L) {
                session.listenedMs += deltaMs
                listenedMsSinceFlush += deltaMs
                listenedMsSinceLocalPersist += deltaMs
                session.dirty = true
            }
        }
        if (player != null) {
            if (player.duration > 0) session.durationSec = (player.duration / 1000L).toInt()
            if (updatePlayerPosition && player.currentPosition >= 0) {
                session.lastPositionSec = (player.currentPosition / 1000L).toInt()
            }
        }
        val listenedSec = (session.listenedMs / 1000L).toInt()
        // Complete once 80 % of the duration has been heard, with a 15 s floor: a 240 s track
        // needs 192 s; a 10 s track needs 15 s, so it completes only by reaching its end.
        if (!session.completed && session.durationSec > 0 && listenedSec >= maxOf(15, (session.durationSec * 0.8).toInt())) {
            session.completed = true
            session.dirty = true
        }
        session.segmentStartElapsedMs = if (keepRunning) nowElapsed else null
    }

    /**
     * Runs once per second on Dispatchers.Main, where the Player is read, committing listened time
     * and deciding whether a progress row is due.
     */
    private fun startTicking(player: Player) {
        // Only one ticker runs at a time.
        if (tickJob?.isActive == true) return
        tickJob = scope.launch(Dispatchers.Main) {
            while (isActive) {
                delay(1_000)
                var entityToPersist: PendingMusicPlayEntity? = null
                var shouldFlush = false
                var stillPlaying = false
                synchronized(sessionLock) {
                    val current = activeSession ?: return@synchronized
                    stillPlaying = player.isPlaying
                    // The loop ends once there is no session or the player stops playing; while
                    // playing before the session has started, it just keeps waiting.
                    if (!stillPlaying || !current.hasStartedPlaying) return@synchronized

                    val nowElapsed = SystemClock.elapsedRealtime()
                    // Restarts timing if a segment was closed while playback went on.
                    if (current.segmentStartElapsedMs == null) {
                        current.segmentStartElapsedMs = nowElapsed
                    }

                    commitActiveSegmentLocked(
                        session = current,
                        player = player,
                        nowElapsed = nowElapsed,
                        keepRunning = true,
                        updatePlayerPosition = true
                    )

                    // lastSyncedListenedSec stays -1 until the first row is built, so the first
                    // network checkpoint comes after 3 s heard.
                    val firstProgressDue = current.lastSyncedListenedSec < 0 && current.listenedMs >= INITIAL_CHECKPOINT_MS
                    val localSaveDue = listenedMsSinceLocalPersist >= LOCAL_SAVE_INTERVAL_MS
                    val flushDue = listenedMsSinceFlush >= PERIODIC_FLUSH_INTERVAL_MS

                    // Network rows reset both counters, local saves only their own: after the 3 s
                    // checkpoint, local saves follow at 8 s and 13 s and the next flush at 18 s.
                    if (firstProgressDue || flushDue) {
                        listenedMsSinceFlush = 0L
                        listenedMsSinceLocalPersist = 0L
                        current.lastEvent = "progress"
                        entityToPersist = buildPersistEntityIfEligibleLocked(current, force = true)
                        shouldFlush = entityToPersist != null
                    } else if (localSaveDue) {
                        listenedMsSinceLocalPersist = 0L
                        current.lastEvent = "progress"
                        entityToPersist = buildPersistEntityIfEligibleLocked(current, force = false)
                    }
                }

                entityToPersist?.let { persistAndFlushAsync(it, forceNetwork = shouldFlush) }
                // Saving happens before breaking, so a row built on the last pass is still
                // written.
                if (!stillPlaying) break
            }
        }
    }

    private fun stopTicking() {
        tickJob?.cancel()
        tickJob = null
    }

    /**
     * Caller must hold sessionLock. Returns null before the track starts, while under 1 s is heard
     * and not complete, or when nothing has changed; otherwise records the new baseline and
     * returns a full snapshot.
     */
    private fun buildPersistEntityIfEligibleLocked(session: ActivePlaySession, force: Boolean): PendingMusicPlayEntity? {
        if (!session.hasStartedPlaying) return null
        val listenedSec = (session.listenedMs / 1000L).toInt()
        if (listenedSec < 1 && !session.completed) return null

        // Compares against the last built row: 42 listened seconds, not complete, both equal to
        // the baseline, means unchanged.
        val unchanged = listenedSec == session.lastSyncedListenedSec && session.completed == session.lastSyncedCompleted
        // A non-forced save needs a change in listened seconds or completion.
        if (!force && unchanged) return null

        // A forced save also goes through when only the event, counts or position changed, as
        // shown by dirty.
        if (force && !session.dirty && unchanged) return null

        // The baseline moves even if the later upsert fails.
        session.dirty = false
        session.lastSyncedListenedSec = listenedSec
        session.lastSyncedCompleted = session.completed
        val now = System.currentTimeMillis()
        return PendingMusicPlayEntity(
            playSessionId = session.playSessionId,
            trackKey = session.track.trackKey,
            stationId = session.track.stationId,
            trackTitle = session.track.title,
            artistName = session.track.artist,
            albumName = session.track.album,
            audioUrl = session.track.audioUrl,
            deviceId = session.deviceId,
            durationSec = session.durationSec,
            listenedSec = listenedSec,
            positionSec = session.lastPositionSec,
            lastEvent = session.lastEvent,
            completed = session.completed,
            pauseCount = session.pauseCount,
            resumeCount = session.resumeCount,
            seekForwardCount = session.seekForwardCount,
            seekBackwardCount = session.seekBackwardCount,
            startedAtMs = session.startedAtMs,
            updatedAtMs = now
        )
    }

    /**
     * The upsert result is ignored; a flush is tried only for rows meant to reach the network.
     */
    private fun persistAndFlushAsync(entity: PendingMusicPlayEntity, forceNetwork: Boolean) {
        scope.launch {
            runCatching { queueDao.upsert(entity) }
            if (forceNetwork) {
                flushPendingQueueAndScheduleIfNeeded()
            }
        }
    }

    /**
     * When the helper reports that not everything was sent and rows still remain, a one-time
     * background flush is scheduled to retry.
     */
    private suspend fun flushPendingQueueAndScheduleIfNeeded() {
        val fullyFlushed = MusicPlaybackSyncHelper.flushPendingQueue(api, queueDao, sessionManager)
        if (!fullyFlushed) {
            val pending = runCatching { queueDao.countPending() }.getOrDefault(0)
            if (pending > 0) {
                MusicPlaybackSyncHelper.enqueueOneTimeFlush(appContext)
            }
        }
    }

    /**
     * Changed only while holding sessionLock. segmentStartElapsedMs is non-null while a segment is
     * being timed; lastSyncedListenedSec of -1 means no row built yet; stalled marks a halt while
     * play is still requested; dirty marks changes not yet in a row.
     */
    private data class ActivePlaySession(
        val playSessionId: String,
        val track: QueueTrack,
        val deviceId: String,
        val startedAtMs: Long,
        var durationSec: Int = 0,
        var listenedMs: Long = 0L,
        var segmentStartElapsedMs: Long? = null,
        var lastPositionSec: Int = 0,
        var completed: Boolean = false,
        var pauseCount: Int = 0,
        var resumeCount: Int = 0,
        var seekForwardCount: Int = 0,
        var seekBackwardCount: Int = 0,
        var lastEvent: String = "start",
        var hasStartedPlaying: Boolean = false,
        var stalled: Boolean = false,
        var dirty: Boolean = false,
        var lastSyncedListenedSec: Int = -1,
        var lastSyncedCompleted: Boolean = false
    )

    companion object {
        private const val INITIAL_CHECKPOINT_MS = 3_000L
        private const val LOCAL_SAVE_INTERVAL_MS = 5_000L
        private const val PERIODIC_FLUSH_INTERVAL_MS = 15_000L
        /**
         * Six hours, the most a single segment may add to listened time.
         */
        private const val MAX_SINGLE_SEGMENT_MS = 6L * 60L * 60L * 1000L
    }
}
