/*
 * Walks each main screen through the app shell in Robolectric: the home cards, gallery paging and
 * the photo viewer, events, blog filtering and search, global search and the account screen. The
 * LocalApi rule picks each answer from the path and query. Among these answers are a gallery page
 * whose failure depends on how many page-2 requests it has seen, a search that errors, and a
 * search answer delayed past a newer one. setUp composes a fresh shell for each test. The helpers
 * find tabs by role, wait for text that comes from the server, and scroll the first scrollable
 * container to a node.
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
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.jaldeza.app.CatedralApplication
import com.jaldeza.app.LocalApi
import com.jaldeza.app.audio.PlaybackHost
import com.jaldeza.app.data.local.SessionManager
import com.jaldeza.app.json
import com.jaldeza.app.ui.navigation.CatedralAppShell
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Each screen through the app shell, with the real ViewModel and repository on a local server. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @get:Rule
    val compose = createComposeRule()

    @get:Rule
    val api: LocalApi = LocalApi { path, url ->
        val id = path.substringAfter('/')
        json(when {
            path == "home" -> """{"featured":[{"id":7,"title":"Portada siete"}],"musicaNica":[{"id":6,"title":"Estación seis"}],
                "eventos":[{"id":3,"title":"Concierto tres","date":"2030-05-10"}],"blog":[{"id":8,"title":"Entrada ocho"}]}"""
            // A category=2 filter returns a different post list. The unfiltered answer supplies
            // the Rock category with id 2 that the blog test taps.
            path == "blog" -> if (url.queryParameter("category") == "2") """{"posts":[{"id":9,"title":"Solo rock"}]}"""
                else """{"posts":[{"id":7,"title":"Entrada siete"}],"categories":[{"id":2,"name":"Rock"}]}"""
            path == "eventos" -> """{"items":[{"id":3,"title":"Concierto tres","date":"2030-05-10","venue":"Sala Mayor"}]}"""
            // The second page fails once, as with the server stopped, then loads.
            path == "galerias" && url.queryParameter("page") == "2" ->
                if (seen.count { "galerias?page=2" in it } == 1) return@LocalApi MockResponse().setResponseCode(500)
                else """{"albums":[{"id":5,"title":"Album cinco"}],"pagination":{"page":2,"totalPages":2}}"""
            path == "galerias" -> """{"albums":[{"id":4,"title":"Album cuatro","count":3}],"pagination":{"page":1,"totalPages":2}}"""
            path == "galerias/4" -> """{"id":4,"title":"Album cuatro","photos":[{"caption":"Foto A"},{"caption":"Foto B"},{"caption":"Foto C"}]}"""
            // A station with one track. Only the track title is checked, so its audio URL is never
            // fetched.
            path == "musica-nica/6" -> """{"id":6,"title":"Estación seis","tracks":[{"title":"Pista seis","audioUrl":"http://127.0.0.1/6.wav"}]}"""
            // A server error for q=zz, used to check that the search box keeps working after a
            // failure.
            path == "search" && url.queryParameter("q") == "zz" -> return@LocalApi MockResponse().setResponseCode(500)
            // The answer for "co" comes late, after the one for "con".
            path == "search" && url.queryParameter("q") == "co" -> return@LocalApi json(
                """{"eventos":[{"id":4,"title":"Resultado viejo"}]}""").setBodyDelay(700, TimeUnit.MILLISECONDS)
            path == "search" -> """{"eventos":[{"id":5,"title":"Concierto buscado"}]}"""
            // The login answer, with tokens in snake_case keys. The account test reaches it only
            // after the empty-form check.
            path == "auth/login" -> """{"user":{"id":1,"name":"Ana Pérez","email":"ana@example.com"},"tokens":{"access_token":"a","refresh_token":"r"}}"""
            // Any blog or eventos detail answers with its own id, so tests recognise it as Detalle
            // plus that id.
            path.startsWith("blog/") || path.startsWith("eventos/") -> """{"id":$id,"title":"Detalle $id","date":"2030-05-10"}"""
            else -> return@LocalApi null
        })
    }
    private val seen get() = api.seen

    @Before
    fun setUp() {
        val app = ApplicationProvider.getApplicationContext<CatedralApplication>()
        val session = SessionManager(app)
        compose.setContent { CatedralAppShell(api.viewModel(session), app.audioPlayer, session) }
    }

    private fun tab(label: String) =
        compose.onNode(hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))

    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun scrollTo(text: String) =
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text))

    @Test
    fun inicioShowsLeadEventsAndBlogCardsAndACardOpensItsDetail() {
        // Home loads at start, so no tab is tapped first.
        waitForText("Portada siete")
        compose.onNodeWithText("DESTACADO").assertExists()
        scrollTo("Música")
        // Música leads to the station from the home answer, recognised by its single track name.
        compose.onNodeWithText("Música").performClick()
        waitForText("Pista seis")
        // Tapping the tab brings home back for the remaining cards.
        tab("INICIO").performClick()
        scrollTo("Concierto tres")
        scrollTo("Entrada ocho")
        compose.onNodeWithText("Entrada ocho").performClick()
        waitForText("Detalle 8")
    }

    @Test
    fun albumsLoadMoreAfterAFailureAndAnAlbumOpensItsPhotoGridAndViewer() {
        tab("GALERIA").performClick()
        waitForText("Album cuatro")
        // Scrolls the list to index 1, past the single album, so the Cargar más footer can appear.
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToIndex(1)
        waitForText("Cargar más")
        compose.onNodeWithText("Cargar más").performClick()
        // Album cinco appearing shows that page 2 was loaded in the end, despite the failing
        // answer.
        waitForText("Album cinco")
        compose.onNodeWithText("Album cuatro").performClick()
        // The count text comes from the three photos in galerias/4.
        waitForText("3 fotografías en alta resolución")
        compose.onNodeWithContentDescription("Foto B").performClick()
        // Tapping the second photo opens the viewer at position 2 of 3.
        waitForText("2 / 3")
    }

    @Test
    fun eventosListsActiveEventsAndOpensTheDetail() {
        tab("EVENTOS").performClick()
        waitForText("Sala Mayor")
        compose.onNodeWithText("Concierto tres").performClick()
        waitForText("Detalle 3")
        compose.onNodeWithText("PRÓXIMO EVENTO").assertExists()
    }

    @Test
    fun blogFiltersByCategorySearchesAndOpensAPost() {
        tab("BLOG").performClick()
        waitForText("Entrada siete")
        // Rock is the category from the first blog answer, and tapping it requests category=2.
        compose.onNodeWithText("Rock").performClick()
        waitForText("Solo rock")
        compose.onNode(hasSetTextAction()).performTextInput("misa")
        // Searching keeps the active category: a single request must carry both category=2 and
        // q=misa.
        compose.waitUntil(10_000) { seen.any { "category=2" in it && "q=misa" in it } }
        compose.onNodeWithText("Solo rock").performClick()
        // Post 9 comes from the filtered list, so its detail reads Detalle 9.
        waitForText("Detalle 9")
    }

    @Test
    fun searchResultOpensItsDetail() {
        compose.onNodeWithContentDescription("Buscar").performClick()
        // A failed search shows nothing and typing goes on.
        compose.onNode(hasSetTextAction()).performTextInput("zz")
        compose.waitUntil(5_000) { seen.any { "q=zz" in it } }
        // Lets the failed search settle before the field is cleared.
        compose.waitForIdle()
        compose.onNode(hasSetTextAction()).performTextClearance()
        // Typed in two steps, so a request for co goes out before the one for con. The co answer
        // is delayed by 700 ms and lands after the answer for con.
        compose.onNode(hasSetTextAction()).performTextInput("co")
        compose.onNode(hasSetTextAction()).performTextInput("n")
        waitForText("Concierto buscado")
        // Waits 1.5 s, past the 700 ms delay, so the older co answer has arrived before the test
        // checks that it was not shown.
        PlaybackHost.idleUntil(1_500) { false }
        compose.onNodeWithText("Resultado viejo").assertDoesNotExist()
        compose.onNodeWithText("Concierto buscado").performClick()
        waitForText("Detalle 5")
    }

    @Test
    fun accountRefusesEmptyLoginThenLogsInClearsCacheAndListsFavouritesAndHistory() {
        tab("BLOG").performClick()
        waitForText("Entrada siete")
        compose.onNodeWithText("Entrada siete").performClick()
        waitForText("Detalle 7")
        // Saving this post creates the favourite that is later counted as Favoritos (1). Opening
        // it creates the one history entry.
        compose.onNodeWithContentDescription("Guardar").performClick()

        compose.onNodeWithContentDescription("Mi cuenta").performClick()
        waitForText("Entrar")
        // Tapping Entrar with both fields empty must show the validation message and not sign in.
        compose.onNodeWithText("Entrar").performClick()
        waitForText("Ingresa tu correo o usuario y contraseña.")
        // The fields in tree order: the first takes the email or username, the second the
        // password.
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("ana@example.com")
        fields[1].performTextInput("secreta123")
        compose.onNodeWithText("Entrar").performClick()
        waitForText("Ana Pérez")
        // Opens a confirmation, which the next line accepts.
        compose.onNodeWithText("Limpiar cache y actualizar datos").performClick()
        compose.onNodeWithText("Limpiar y actualizar").performClick()
        waitForText("Cache limpiada y contenido actualizado")
        // The favourite and the history entry are still there after the cache is cleared, each
        // counted once.
        scrollTo("Favoritos (1)")
        scrollTo("Historial reciente (1)")
    }
}
