/*
 * Plays the app's audio player end to end under Robolectric. A class-wide MockWebServer serves
 * generated WAV files and a play-batch endpoint. Each test drives the player directly or through
 * its Compose bar and sheet, then polls the player's state with idleUntil while the main looper
 * advances. The server's address reaches the app through the catedral.server system property,
 * which is set before the first test's Application is built. Two volatile companion flags let a
 * test switch audio into 404s and make the batch endpoint refuse.
 */
package com.jaldeza.app.audio

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import com.jaldeza.app.CatedralApplication
import com.jaldeza.app.audio.PlaybackHost.idleUntil
import com.jaldeza.app.data.remote.dto.StationDto
import com.jaldeza.app.data.remote.dto.TrackDto
import com.jaldeza.app.ui.components.FullAudioPlayerSheet
import com.jaldeza.app.ui.components.MiniAudioPlayerBar
import java.net.InetAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock

/** Playback through AudioPlayerManager → MediaController → CatedralPlaybackService, audio from a local server. */
@RunWith(RobolectricTestRunner::class)
class AudioPlaybackTest {
    /**
     * Only the mini bar and sheet test sets content; the other tests call the player directly.
     */
    @get:Rule
    val compose = createComposeRule()

    private lateinit var app: CatedralApplication
    private val player get() = app.audioPlayer
    /**
     * Both getters read again on every access, so a condition passed to idleUntil sees each new
     * StateFlow value rather than a snapshot taken once.
     */
    private val state get() = app.audioPlayer.state.value

    @Before
    fun setUp() {
        // The type parameter is inferred from the lateinit field, so this is the
        // CatedralApplication Robolectric built for this test.
        app = ApplicationProvider.getApplicationContext()
    }

    @After
    fun tearDown() {
        player.stop()
        // A condition that is never true makes idleUntil a plain 500 ms wait, so the stop's work
        // settles before the next test.
        idleUntil(500) { false }
    }

    /**
     * The host is loopback and the port is the one the server was given; a name containing "Corta"
     * selects the 2 s file in the dispatcher.
     */
    private fun url(name: String) = "http://127.0.0.1:${server.port}/audio/$name.wav"
    /**
     * Every track reports "Banda" as its artist, which the stored-play test reads back from the
     * database.
     */
    private fun track(name: String) = QueueTrack("k_$name", 7, 0, name, "Banda", "Disco", url(name), "")

    @Test
    fun stationQueuePlaysFromTheTappedTrackAndNextPreviousWrap() {
        // A URL of only spaces counts as no audio, so the player reports the error without any
        // request to the server.
        player.playQueue(listOf(QueueTrack("k", 7, 1, "Vacía", "", "", "  ", "")))
        assertEquals("Esta producción no contiene audio reproducible.", state.errorMessage)

        // The blank name becomes "Sin audio" with an empty URL, and toQueueTracks drops it,
        // leaving three entries.
        val station = StationDto(id = 7, title = "Banda – Disco", tracks = listOf("Uno", "", "Dos", "Tres").map { name ->
            TrackDto(title = name.ifBlank { "Sin audio" }, audioUrl = if (name.isBlank()) "" else url(name))
        })
        val queue = station.toQueueTracks()
        assertEquals(listOf("Uno", "Dos", "Tres"), queue.map { it.title })
        // Index 1 counts in the filtered queue, so playback starts at "Dos", not at the dropped
        // entry.
        player.playQueue(queue, 1)
        // One-millisecond steps catch isPlaying between rebuffers; 30_000 ms is the length of the
        // 30 s WAV.
        assertTrue(idleUntil(stepMs = 1) { state.isPlaying && state.currentTrack?.title == "Dos" && state.durationMs == 30_000L })

        player.togglePlayPause()
        assertTrue(idleUntil { !state.isPlaying })
        player.playNext()
        assertTrue(idleUntil { state.currentTrack?.title == "Tres" })
        player.playNext()
        // "Tres" is last, so next wraps to index 0.
        assertTrue(idleUntil { state.currentTrack?.title == "Uno" && state.activeIndex == 0 })
        player.playPrevious()
        // The track has barely started, so previous wraps back to the last entry rather than
        // restarting "Uno".
        assertTrue(idleUntil { state.currentTrack?.title == "Tres" && state.activeIndex == 2 })
    }

    @Test
    @Config(qualifiers = "w420dp-h1400dp")
    fun miniBarAndSheetDriveThePlayer() {
        // The first load gets a 404 and must surface as an error before any retry.
        audioFails = true
        compose.setContent {
            val audioState by player.state.collectAsState()
            var open by remember { mutableStateOf(false) }
            // The bar's last callback both hides the sheet and stops the player, which the final
            // assertions depend on.
            MiniAudioPlayerBar(audioState, { open = true }, { player.togglePlayPause() }, { player.playNext() }, { open = false; player.stop() })
            if (open && audioState.hasActiveTrack) FullAudioPlayerSheet(audioState, player) { open = false }
        }
        player.playQueue(listOf(track("Uno"), track("Dos"), track("Tres")), 0)
        assertTrue(idleUntil { state.errorMessage == "Archivo de audio no disponible en el servidor." })
        // Tapping the title sets open, and the sheet composes because the failed track still
        // counts as active.
        compose.onNodeWithText("Uno").performClick()
        // The flag is cleared before the retry, so the retried request gets the WAV.
        audioFails = false
        compose.onNodeWithText("Reintentar").performClick()
        assertTrue(idleUntil { state.isPlaying })
        // Between rebuffers (a spinner) the bar shows "Pausar"; it is tapped until "Reproducir" stays.
        assertTrue(idleUntil {
            // runCatching covers steps where no "Pausar" node exists, for example while the
            // spinner shows.
            runCatching { compose.onAllNodesWithContentDescription("Pausar")[0].performClick() }
            compose.onAllNodesWithContentDescription("Reproducir").fetchSemanticsNodes().isNotEmpty()
        })

        // One shuffle and one repeat control in the sheet.
        compose.onNodeWithContentDescription("Modo de repetición").assertDoesNotExist()
        compose.onNodeWithContentDescription("Aleatorio").performClick()
        assertTrue(idleUntil { state.shuffleEnabled })
        // Each click waits for idle before the mode is read, so the three reads trace the cycle
        // OFF→ALL→ONE→OFF.
        val modes = (1..3).map { compose.onNodeWithContentDescription("Repetir").performClick(); state.repeatMode }
        assertEquals(listOf(RepeatModeUi.ALL, RepeatModeUi.ONE, RepeatModeUi.OFF), modes)

        // The slider's value is in milliseconds, so 5_000 shows as 0:05; the player is paused, so
        // the shown time stays put.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(5_000f) }
        compose.onNodeWithText("0:05").assertExists()
        compose.onNodeWithContentDescription("Adelantar 10s").performClick()
        // Forward adds 10 s: 0:05 becomes 0:15, and back returns it to 0:05.
        compose.onNodeWithText("0:15").assertExists()
        compose.onNodeWithContentDescription("Retroceder 10s").performClick()
        compose.onNodeWithText("0:05").assertExists()
        // Past 3.5 s, "previous" restarts the track instead of wrapping to the last one.
        compose.onNodeWithContentDescription("Anterior").performClick()
        // No condition, just a second for any track change to take effect.
        idleUntil(1_000) { false }
        assertEquals("Uno", state.currentTrack?.title)

        compose.onNodeWithText("Tres").performClick()
        assertTrue(idleUntil { state.currentTrack?.title == "Tres" })
        compose.onNodeWithContentDescription("Cerrar reproductor").performClick()
        compose.waitForIdle()
        compose.onNodeWithContentDescription("Cerrar reproductor").assertDoesNotExist()
        // Closing cleared both the current track and the queue, which also removed the bar's close
        // button.
        assertEquals(null to emptyList<QueueTrack>(), state.currentTrack to state.queue)
    }

    @Test
    fun aPlayIsStoredThenSentToTheBatchEndpointAndDeleted() {
        val dao = app.database.musicPlayQueueDao()
        // With the endpoint refusing, plays stay in the local table where the test can inspect
        // them.
        batchCode = 500
        // "Corta" (2 s) ends and the player moves on to "Uno" by itself.
        player.playQueue(listOf(track("Corta"), track("Uno")), 0)
        // "Corta" is 2 s long; the server sends it at playback speed, so it ends within the wait
        // and the queue advances.
        assertTrue(idleUntil(stepMs = 1) { state.isPlaying && state.currentTrack?.title == "Uno" })
        // One jump of the clock: the play is measured when the player next reports, 1.5 s later.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1_500))
        // Stopping makes the player save its last report for "Uno".
        player.stop()
        // The server refused the batch, so the play waits in pending_music_plays.
        val stored = { runBlocking { dao.getPending(10) }.firstOrNull { it.trackTitle == "Uno" && it.listenedSec >= 1 } }
        assertTrue(idleUntil { stored() != null })
        val row = stored()!!
        assertEquals("Banda", row.artistName)
        // Rebuffering while play is requested is neither a pause nor a resume.
        assertEquals(0 to 0, row.pauseCount to row.resumeCount)
        val short = runBlocking { dao.getPending(10) }.single { it.trackTitle == "Corta" }
        // The finished 2 s track stored duration 2 and position 2.
        assertEquals(listOf(2, 2), listOf(short.durationSec, short.positionSec))
        assertTrue(short.completed)
        // Another fixed wait with no condition.
        idleUntil(1_000) { false } // lets the stop's last saves finish

        batchCode = 200
        // With 200 the flush succeeds and deletes what it sent, leaving none pending.
        assertTrue(runBlocking { MusicPlaybackSyncHelper.flushPendingQueue(app.apiService, dao, app.sessionManager) })
        assertEquals(0, runBlocking { dao.countPending() })
        // The batch body doubles as the failure message, so a failed check shows what was sent.
        assertTrue(batches.last(), batches.last().contains("\"play_session_id\":\"${row.playSessionId}\""))
        assertTrue(batches.last().contains("\"track_title\":\"Uno\""))
    }

    /**
     * The server and flags are shared by every test in the class; the server starts once in
     * startServer.
     */
    companion object {
        private val server = MockWebServer()
        /**
         * Every batch body is kept, refused ones included; the last entry is the successful flush.
         */
        private val batches = CopyOnWriteArrayList<String>()
        @Volatile private var batchCode = 200
        @Volatile private var audioFails = false

        /** [seconds] of 16-bit mono 8 kHz PCM; served at 16 KB/s, so a 30 s track never ends within a test. */
        private fun wav(seconds: Int): ByteArray = ByteBuffer.allocate(44 + 16_000 * seconds).order(ByteOrder.LITTLE_ENDIAN).apply {
            // The RIFF size counts everything after its own 8 bytes: 36 header bytes plus the
            // data.
            put("RIFF".toByteArray()); putInt(36 + 16_000 * seconds); put("WAVEfmt ".toByteArray()); putInt(16)
            // fmt chunk: PCM format 1, one channel, 8_000 Hz, 16_000 bytes per second, 2-byte
            // blocks, 16 bits.
            putShort(1); putShort(1); putInt(8_000); putInt(16_000); putShort(2); putShort(16)
            put("data".toByteArray()); putInt(16_000 * seconds)
            // The sign flips every 20 samples, a 40-sample period, which gives a 200 Hz square
            // wave at amplitude 3000.
            repeat(8_000 * seconds) { putShort(if ((it / 20) % 2 == 0) 3000 else -3000) }
        }.array()
        /**
         * Both files are built once and reused for every request.
         */
        private val wav = wav(30)
        private val shortWav = wav(2)

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse {
                    val path = request.requestUrl!!.encodedPath
                    return when {
                        path.startsWith("/audio/") && audioFails -> MockResponse().setResponseCode(404)
                        path.startsWith("/audio/") ->
                            MockResponse().setHeader("Content-Type", "audio/wav").setBody(Buffer().write(if ("Corta" in path) shortWav else wav)).throttleBody(16_000, 1, TimeUnit.SECONDS)
                        path.endsWith("/music/track/batch") -> {
                            // The body is recorded before the response code is chosen, so refused
                            // batches are captured too.
                            batches += request.body.readUtf8()
                            if (batchCode == 200) MockResponse().setBody("""{"processed":1}""") else MockResponse().setResponseCode(batchCode)
                        }
                        else -> MockResponse().setResponseCode(404)
                    }
                }
            }
            // Port 0 lets the system pick a free port on loopback; url and the property read
            // server.port afterwards.
            server.start(InetAddress.getByName("127.0.0.1"), 0)
            // Read when each test's Application builds its API client, which the playback service uses.
            System.setProperty("catedral.server", "http://127.0.0.1:${server.port}")
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            server.shutdown()
            // Removing the property keeps later test classes from pointing at a server that has
            // shut down.
            System.clearProperty("catedral.server")
        }
    }
}
