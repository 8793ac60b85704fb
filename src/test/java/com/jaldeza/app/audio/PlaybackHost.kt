package com.jaldeza.app.audio

import android.media.MediaFormat
import android.os.Looper
import androidx.media3.common.MimeTypes
import androidx.media3.session.MediaSession
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/**
 * The host's part of playback under Robolectric, which a device gives CatedralPlaybackService.
 * [PlaybackHostPlugin] runs [beforeApplication] before every Robolectric test's Application is
 * created, so any test (or launcher) run by RobolectricTestRunner with the test class path gets it.
 */
object PlaybackHost {
    /**
     * - Binding: with robolectric.bindRealServices, bindService creates the manifest's service and
     *   hands its onBind binder to the MediaController that CatedralApplication's AudioPlayerManager
     *   builds at once (unset, the controller gets a null binding and the main looper throws).
     * - The MediaSession of the previous test's service is released: session ids are kept in a
     *   static map, and a second session with the same id can't be built.
     * - Decoders: WAV (PCM) needs none; compressed audio gets pass-through decoders.
     */
    fun beforeApplication() {
        System.setProperty("robolectric.bindRealServices", "true")
        val sessions = MediaSession::class.java.getDeclaredField("SESSION_ID_TO_SESSION_MAP")
            .apply { isAccessible = true }.get(null) as Map<*, *>
        sessions.values.toList().forEach { (it as MediaSession).release() }
        for (mime in listOf(MimeTypes.AUDIO_MPEG, MimeTypes.AUDIO_AAC, MimeTypes.AUDIO_VORBIS, MimeTypes.AUDIO_OPUS, MimeTypes.AUDIO_FLAC)) {
            val name = "robolectric.passthrough." + mime.substringAfter('/')
            val format = MediaFormat().apply { setString(MediaFormat.KEY_MIME, mime) }
            val caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(false).build()
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(caps).build())
            ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(BUFFER_SIZE, BUFFER_SIZE) { input, output -> output.put(input) })
        }
    }

    /**
     * Runs the main looper in [stepMs] steps of Robolectric's clock, which the player's thread
     * follows, until [condition] holds or [timeoutMs] of real time pass. The audio sink plays what it
     * is given at once, so the player keeps rebuffering as the local server feeds it; steps under
     * its 10 ms work cycle catch it while it still plays.
     */
    fun idleUntil(timeoutMs: Long = 60_000, stepMs: Long = 40, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            if (condition()) return true
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
            Thread.sleep(2)
        }
        return condition()
    }

    private const val BUFFER_SIZE = 256 * 1024
}

/** Registered in META-INF/services/org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin. */
class PlaybackHostPlugin : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() = PlaybackHost.beforeApplication()
}
