package com.jaldeza.app.ui.navigation

import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import com.jaldeza.app.CatedralApplication
import com.jaldeza.app.ui.viewmodel.MainViewModel
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.TestScope
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Links as the shell opens them: phone and mail intents, in-app routes, the browser, refused schemes. */
@RunWith(RobolectricTestRunner::class)
class CatedralLinkManagerTest {
    private val app = ApplicationProvider.getApplicationContext<CatedralApplication>()
    private val routes = CopyOnWriteArrayList<String>()

    private val viewModel by lazy { MainViewModel(app.repository, app.apiService) }
    // The shell passes its activity (Compose's LocalContext) as the context.
    private val activity by lazy { Robolectric.buildActivity(ComponentActivity::class.java).setup().get() }

    private fun open(url: String, internal: Boolean = false): Intent? {
        CatedralLinkManager.openLink(url, activity, TestScope(UnconfinedTestDispatcher()), viewModel) { routes += it }
        val deadline = System.currentTimeMillis() + 10_000
        while (internal && routes.isEmpty() && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper(); Thread.sleep(10)
        }
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun eachKindOfLinkGoesWhereItBelongs() {
        assertEquals(Intent.ACTION_DIAL, open("tel:+50522223333")?.action)
        assertEquals(Intent.ACTION_SENDTO, open("mailto:info@example.com")?.action)
        open("https://elsewhere.example/page")!!.let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals(setOf(Intent.CATEGORY_BROWSABLE), it.categories)
        }
        assertNull(open("javascript:alert(1)"))
        assertNull(open("  "))

        // Internal: a section path is a route at once; a page that can't be resolved opens in the app.
        open("/eventos/", internal = true)
        assertEquals("eventos", routes.removeAt(0))
        assertNull(open("https://app-home.example/pagina-sin-ruta/", internal = true))
        assertEquals("web?url=" + Uri.encode("https://app-home.example/pagina-sin-ruta/"), routes.single())
    }

    companion object {
        /** Nothing listens on port 1: look-ups the route needs fail at once, on this machine. */
        @BeforeClass @JvmStatic fun pointAtThisMachine() { System.setProperty("catedral.server", "http://127.0.0.1:1") }

        @AfterClass @JvmStatic fun clear() { System.clearProperty("catedral.server") }
    }
}
