/*
 * Hosts one Media3 session around an ExoPlayer that is built in onCreate. Audio is fetched through
 * an OkHttp client with timeouts, retries and redirects, and the player gets custom buffering,
 * music audio attributes and a network wake lock. A playback analytics engine is attached to the
 * player before the session is built. onGetSession gives every controller that same session.
 * onDestroy tears things down in order: the engine, then the player, then the session.
 */
package com.jaldeza.app.audio

import android.app.PendingIntent
import android.content.Intent
import androidx.annotation.OptIn
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import com.jaldeza.app.CatedralApplication
import com.jaldeza.app.MainActivity
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

class CatedralPlaybackService : MediaSessionService() {
    /**
     * Both fields are null before onCreate and after onDestroy, so onGetSession returns null
     * outside that window.
     */
    private var analyticsEngine: PlaybackAnalyticsEngine? = null
    private var mediaSession: MediaSession? = null

    @OptIn(UnstableApi::class)
    override fun onCreate() {
        super.onCreate()
        val app = application as CatedralApplication
        // Connections time out after 20 s and reads after 30 s. Redirects are followed even when
        // they switch between http and https.
        val audioOkHttpClient = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .retryOnConnectionFailure(true)
            .build()
        // DefaultDataSource serves local, asset and content URIs itself and hands http(s) URIs to
        // the OkHttp factory, which sends this user agent on every request.
        val dataSourceFactory = DefaultDataSource.Factory(
            /* context = */ this,
                            /* baseDataSourceFactory = */ OkHttpDataSource.Factory(audioOkHttpClient)
                .setUserAgent("MusicAppAndroid/1.0 (+https://music-app.example)")
        )
        // Playback starts once 1.5 s of audio is buffered, or 3 s after a stall, and the buffer is
        // kept between 10 s and 45 s.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                /* minBufferMs = */ 10_000,
                /* maxBufferMs = */ 45_000,
                /* bufferForPlaybackMs = */ 1_500,
                /* bufferForPlaybackAfterRebufferMs = */ 3_000,
            )
            .build()
        val audioAttributes = AudioAttributes.Builder()
            .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
            .setUsage(C.USAGE_MEDIA)
            .build()
        // Passing true with the audio attributes lets the player manage audio focus. It also
        // pauses when output becomes noisy, such as headphones being unplugged. WAKE_MODE_NETWORK
        // keeps CPU and Wi-Fi locks held while streaming.
        val player = ExoPlayer.Builder(this)
            .setMediaSourceFactory(DefaultMediaSourceFactory(/* dataSourceFactory = */ dataSourceFactory))
            .setLoadControl(loadControl)
            .setAudioAttributes(audioAttributes, true)
            .setHandleAudioBecomingNoisy(true)
            .setWakeMode(C.WAKE_MODE_NETWORK)
            .build()

        // With CLEAR_TOP plus SINGLE_TOP, tapping the session brings back an existing MainActivity
        // instead of stacking a new one.
        val launchIntent = Intent(this, MainActivity::class.java).setFlags(
            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        )
        val sessionActivityPendingIntent = PendingIntent.getActivity(
            this,
            1001,
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        // The engine shares the application's API service, queue DAO and session manager, and it
        // is attached before the session exists, so it sees the player from the start.
        analyticsEngine = PlaybackAnalyticsEngine(
            context = applicationContext,
            api = app.apiService,
            queueDao = app.database.musicPlayQueueDao(),
            sessionManager = app.sessionManager,
        ).also { engine ->
            engine.attachToPlayer(player)
        }

        mediaSession = MediaSession.Builder(this, player)
            .setSessionActivity(sessionActivityPendingIntent)
            .build()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = mediaSession

    // Detiene el servicio al cerrar la tarea solo si no hay reproducción activa ni pendiente.
    override fun onTaskRemoved(rootIntent: Intent?) {
        val player = mediaSession?.player
        // A paused player that is still READY keeps the service alive. So does one buffering with
        // playWhenReady false. Only an idle or ended player with playWhenReady false, or a missing
        // session, stops it.
        if (player == null || (!player.playWhenReady && player.playbackState != Player.STATE_READY && player.playbackState != Player.STATE_BUFFERING)) {
            stopSelf()
        }
    }

    override fun onDestroy() {
        // Release order is engine, then player, then session, and each field is nulled afterwards.
        analyticsEngine?.release()
        analyticsEngine = null
        mediaSession?.run {
            // Releasing a MediaSession does not release its player, so the player is released
            // explicitly first.
            player.release()
            release()
        }
        mediaSession = null
        super.onDestroy()
    }
}
