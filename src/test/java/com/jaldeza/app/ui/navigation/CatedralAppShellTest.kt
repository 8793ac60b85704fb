/*
 * Drives the whole app shell in Robolectric against a local server and checks its tab bar, its
 * top-bar actions and one route from a list to a detail. Each test composes the shell fresh in
 * setUp, with a SessionManager on the application context and a ViewModel built by the LocalApi
 * rule. Effects that travel over the network are checked through the request URLs the rule records
 * in seen, or by polling for text to appear.
 */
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
import androidx.test.core.app.ApplicationProvider
import com.jaldeza.app.CatedralApplication
import com.jaldeza.app.LocalApi
import com.jaldeza.app.data.local.SessionManager
import com.jaldeza.app.json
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

    /**
     * Only the paths listed here get a JSON body. home and search answer an empty object, so the
     * start screen and the search box each have an answer to load.
     */
    @get:Rule
    val api = LocalApi { path, _ ->
        when (path) {
            "blog" -> json("""{"posts":[{"id":7,"title":"Entrada siete"}]}""")
            "blog/7" -> json("""{"id":7,"title":"Detalle siete","contentHtml":"<p>Hola</p>"}""")
            "home", "search" -> json("{}")
            else -> null
        }
    }
    /**
     * A getter, so each read returns the rule's current list and a waitUntil polling it sees
     * requests made after the test began.
     */
    private val seen get() = api.seen

    @Before
    fun setUp() {
        val app = ApplicationProvider.getApplicationContext<CatedralApplication>()
        val session = SessionManager(app)
        compose.setContent { CatedralAppShell(api.viewModel(session), app.audioPlayer, session) }
    }

    /**
     * Matches on the Tab role as well as the text, so a title or card on screen carrying the same
     * word is not picked up in place of the tab.
     */
    private fun tab(label: String) =
        compose.onNode(hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))

    /**
     * Polls for up to 10 s for at least one node with the text, because the content arrives from
     * the server rather than from the composition itself.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun startShowsFiveTabsAndTopBarOpensSearchAndAccount() {
        listOf("INICIO", "MUSICA NICA", "GALERIA", "EVENTOS", "BLOG").forEach { tab(it).assertExists() }
        tab("INICIO").assertIsSelected()

        compose.onNodeWithContentDescription("Buscar").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("rock")
        // Typing alone must send the search. The check is on the recorded URL, which must contain
        // both /search and q=rock, not on any results shown.
        compose.waitUntil(10_000) { seen.any { "/search" in it && "q=rock" in it } }

        compose.onNodeWithContentDescription("Mi cuenta").performClick()
        // The account screen counts as open once the Contraseña label appears.
        waitForText("Contraseña")
    }

    @Test
    fun tabTapAndDetailRouteLandOnTheirScreens() {
        tab("BLOG").performClick()
        waitForText("Entrada siete")
        compose.onNodeWithText("Entrada siete").performClick()
        waitForText("Detalle siete")
        // After the detail route opens, the tab bar still marks BLOG as selected.
        tab("BLOG").assertIsSelected()
    }
}
