/*
 * Exercises the Música Nica tab through the app shell: paging and searching the station list,
 * opening a station, playing its tracks, and the catalogue that appears only when signed in. The
 * LocalApi rule answers with station JSON and serves a generated silent WAV under /audio/. setUp
 * composes the shell, taps the tab and waits for the first page before any test body runs.
 * Playback is checked through the shared audio player's state and through the audio URLs the
 * server records. tearDown stops that player and waits, so the next test starts with no track
 * playing.
 */
package com.jaldeza.app.ui.screens

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.jaldeza.app.CatedralApplication
import com.jaldeza.app.LocalApi
import com.jaldeza.app.audio.PlaybackHost
import com.jaldeza.app.data.local.SessionManager
import com.jaldeza.app.data.remote.dto.TokensDto
import com.jaldeza.app.data.remote.dto.UserDto
import com.jaldeza.app.json
import com.jaldeza.app.ui.navigation.CatedralAppShell
import com.jaldeza.app.ui.viewmodel.MainViewModel
import java.nio.ByteBuffer
import java.nio.ByteOrder
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Música Nica tab and a station's page through the app shell, on a local server. */
@RunWith(RobolectricTestRunner::class)
class MusicaNicaScreensTest {
    @get:Rule
    val compose = createComposeRule()

    /**
     * Branches are tried in order: audio, then the q=dos search, then page 2, then the plain list.
     * A request carrying both q=dos and page=2 therefore gets the search answer.
     */
    @get:Rule
    val api: LocalApi = LocalApi { path, url ->
        fun station(id: Int, name: String) = """{"id":$id,"title":"Estación $name"}"""
        json(when {
            // Returns the raw WAV bytes with an audio content type instead of going through json,
            // which is why this branch leaves the lambda early.
            path.startsWith("/audio/") -> return@LocalApi MockResponse().setHeader("Content-Type", "audio/wav").setBody(Buffer().write(wav))
            path == "musica-nica" && url.queryParameter("q") == "dos" -> """{"stations":[${station(2, "Dos")}]}"""
            path == "musica-nica" && url.queryParameter("page") == "2" ->
                """{"stations":[${station(3, "Tres")}],"pagination":{"page":2,"totalPages":2}}"""
            // Reports page 1 of 2, so there is a second page for Cargar más to fetch.
            path == "musica-nica" -> """{"stations":[${station(1, "Uno")},${station(2, "Dos")}],"pagination":{"page":1,"totalPages":2}}"""
            // The track URLs point back at this same server, so playback requests show up in seen.
            path == "musica-nica/2" -> """{"id":2,"title":"Banda – Disco Dos","excerpt":"Texto de la estación",
                "tracks":[{"title":"Pista A","audioUrl":"${audioUrl("a")}"},{"title":"Pista B","audioUrl":"${audioUrl("b")}"}]}"""
            path == "musica-nica/tracks" -> """{"tracks":[{"trackKey":"t1","title":"Canción A","artist":"Banda","audioUrl":"${audioUrl("c")}"},
                {"trackKey":"t2","title":"Canción B","artist":"Banda","audioUrl":"${audioUrl("d")}"}]}"""
            else -> return@LocalApi null
        })
    }
    private val seen get() = api.seen
    private lateinit var app: CatedralApplication
    private lateinit var session: SessionManager
    private lateinit var viewModel: MainViewModel
    /**
     * The audio player's current state, read again on every access rather than captured once.
     */
    private val audio get() = app.audioPlayer.state.value

    @Before
    fun setUp() {
        app = ApplicationProvider.getApplicationContext()
        session = SessionManager(app)
        viewModel = api.viewModel(session)
        compose.setContent { CatedralAppShell(viewModel, app.audioPlayer, session) }
        // Every test starts on this tab, with the first page of stations already shown.
        compose.onNode(hasText("MUSICA NICA") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
        waitForText("Estación Uno")
    }

    @After
    fun tearDown() {
        app.audioPlayer.stop()
        // The condition is never true, so this only gives the stopped player up to 500 ms to
        // settle.
        PlaybackHost.idleUntil(500) { false }
    }

    /**
     * Uses the rule's port. It is called from inside the answering lambda at request time, after
     * the server is listening.
     */
    private fun audioUrl(name: String) = "http://127.0.0.1:${api.port}/audio/$name.wav"

    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Scrolls the first scrollable container in the tree, on the assumption that it holds the list
     * under test.
     */
    private fun scrollTo(text: String) =
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text))

    @Test
    fun stationsLoadMoreSearchAndOpenADetail() {
        // The button sits below the stations, so it is scrolled into view before it is clicked.
        scrollTo("Cargar más")
        compose.onNodeWithText("Cargar más").performClick()
        // The page arrives over the network, which Compose's idling does not wait for.
        compose.waitUntil(10_000) { runCatching { scrollTo("Estación Tres") }.isSuccess }

        // The search field may be off screen, so it is brought into view before typing.
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasSetTextAction())
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("dos")
        // Filtering is confirmed by Estación Uno disappearing, because Estación Dos appears in
        // both the full list and the filtered one.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Estación Uno").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Estación Dos").performClick()
        waitForText("Banda – Disco Dos")
        compose.onNodeWithText("Texto de la estación").assertExists()
    }

    @Test
    fun aTappedTrackPlaysTheStationQueueFromIt() {
        compose.onNodeWithText("Estación Dos").performClick()
        waitForText("Pista B")
        // Tapping the second track should queue the whole station, not only that track.
        compose.onNodeWithText("Pista B").performClick()
        // Robolectric's audio output ends a track at once, so the player fetching its audio is the sign it plays.
        assertTrue(PlaybackHost.idleUntil { audio.currentTrack?.title == "Pista B" && seen.any { it.endsWith("/audio/b.wav") } })
        // The queue keeps the station's order, A then B, while the tapped B is the current track.
        assertEquals(listOf("Pista A", "Pista B"), audio.queue.map { it.title })
    }

    @Test
    fun catalogueIsHiddenSignedOutAndListedAndPlayedSignedIn() {
        // Signed out, the catalogue area shows a sign-in prompt, there is no play-all button, and
        // no tracks request is made.
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("Inicia sesión", substring = true))
        compose.onNodeWithText("Reproducir todo").assertDoesNotExist()
        assertTrue(seen.none { "musica-nica/tracks" in it })

        // Saving a session alone makes the ViewModel load the catalogue; nothing in the UI is
        // tapped.
        session.saveSession(UserDto(1, "Ana", "ana@example.com"), TokensDto("a", "r"))
        assertTrue(PlaybackHost.idleUntil { viewModel.allTracks.value.data != null })
        scrollTo("Canción B")
        compose.onNodeWithText("Inicia sesión", substring = true).assertDoesNotExist()
        scrollTo("Reproducir todo")
        compose.onNodeWithText("Reproducir todo").performClick()
        // Play all starts at the first catalogue track, Canción A, whose file is c.wav.
        assertTrue(PlaybackHost.idleUntil { audio.currentTrack?.title == "Canción A" && seen.any { it.endsWith("/audio/c.wav") } })
        // Both catalogue tracks are queued.
        assertEquals(2, audio.queue.size)
    }

    companion object {
        /** 4 s of silent 16-bit mono 8 kHz PCM, which plays without a decoder. */
        private val wav: ByteArray = ByteBuffer.allocate(44 + 64_000).order(ByteOrder.LITTLE_ENDIAN).apply {
            // Little-endian header: the RIFF size is 36 header bytes plus the 64 000 data bytes,
            // and the fmt chunk is 16 bytes long.
            put("RIFF".toByteArray()); putInt(36 + 64_000); put("WAVEfmt ".toByteArray()); putInt(16)
            // PCM format 1, one channel, 8 000 samples per second, byte rate 8 000 × 2 = 16 000,
            // block align 2, 16 bits. 64 000 / 16 000 gives the 4 seconds.
            putShort(1); putShort(1); putInt(8_000); putInt(16_000); putShort(2); putShort(16)
            // The data chunk size. allocate leaves those 64 000 bytes at zero, which is silence.
            put("data".toByteArray()); putInt(64_000)
        }.array()
    }
}
