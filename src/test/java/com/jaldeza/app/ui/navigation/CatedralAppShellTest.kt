package com.jaldeza.app.ui.navigation

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.jaldeza.app.CatedralApplication
import com.jaldeza.app.data.local.CatedralDatabase
import com.jaldeza.app.data.local.SessionManager
import com.jaldeza.app.data.remote.NetworkModule
import com.jaldeza.app.data.repository.CatedralRepository
import com.jaldeza.app.ui.viewmodel.MainViewModel
import com.jaldeza.app.ui.viewmodel.MainViewModelFactory
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The shell with the real ViewModel and repository, the API answered by a local server. */
@RunWith(RobolectricTestRunner::class)
class CatedralAppShellTest {
    @get:Rule
    val compose = createComposeRule()

    private val server = MockWebServer()
    private val seen = CopyOnWriteArrayList<String>()
    private val store = ViewModelStore()

    @Before
    fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val url = request.requestUrl!!
                seen += url.toString()
                val body = when (url.encodedPath.substringAfter("/v1/")) {
                    "blog" -> """{"posts":[{"id":7,"title":"Entrada siete"}]}"""
                    "blog/7" -> """{"id":7,"title":"Detalle siete","contentHtml":"<p>Hola</p>"}"""
                    "home", "search" -> "{}"
                    else -> return MockResponse().setResponseCode(404)
                }
                return MockResponse().setHeader("Content-Type", "application/json").setBody(body)
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        System.setProperty("catedral.server", "http://127.0.0.1:${server.port}")
        val app = ApplicationProvider.getApplicationContext<CatedralApplication>()
        val session = SessionManager(app)
        val api = NetworkModule.createApiService(session)
        val db = Room.inMemoryDatabaseBuilder(app, CatedralDatabase::class.java).build()
        val viewModel = ViewModelProvider(store, MainViewModelFactory(CatedralRepository(api, db, session), api))[MainViewModel::class.java]
        compose.setContent { CatedralAppShell(viewModel, app.audioPlayer, session) }
    }

    @After
    fun tearDown() {
        store.clear()
        server.shutdown()
        System.clearProperty("catedral.server")
    }

    private fun tab(label: String) =
        compose.onNode(hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))

    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun startShowsFiveTabsAndTopBarOpensSearchAndAccount() {
        listOf("INICIO", "MUSICA NICA", "GALERIA", "EVENTOS", "BLOG").forEach { tab(it).assertExists() }
        tab("INICIO").assertIsSelected()

        compose.onNodeWithContentDescription("Buscar").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("rock")
        compose.waitUntil(10_000) { seen.any { "/search" in it && "q=rock" in it } }

        compose.onNodeWithContentDescription("Mi cuenta").performClick()
        waitForText("Contraseña")
    }

    @Test
    fun tabTapAndDetailRouteLandOnTheirScreens() {
        tab("BLOG").performClick()
        waitForText("Entrada siete")
        compose.onNodeWithText("Entrada siete").performClick()
        waitForText("Detalle siete")
        tab("BLOG").assertIsSelected()
    }
}
