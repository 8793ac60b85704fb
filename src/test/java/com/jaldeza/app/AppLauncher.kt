package com.jaldeza.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import coil3.SingletonImageLoader
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Not a test: the host's part of starting the app here (stubs/run-app.sh runs it with the
 * catedral.server setting pointing at the stand-in server). It starts MainActivity under
 * Robolectric, waits for Inicio to load, prints the texts of the first screen and writes a PNG of
 * it. Its name keeps it out of `mvn test`'s default run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class AppLauncher {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        // The player's host part (service binding, decoders) comes from audio/PlaybackHost.kt's plugin.
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            // The shell (top bar, five tabs) shows from the first frame; the API's answer adds Inicio's cards.
            runCatching { compose.waitUntil(120_000) {
                compose.onAllNodesWithText("INICIO").fetchSemanticsNodes().isNotEmpty() &&
                    texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).size > 20
            } }
            compose.mainClock.advanceTimeBy(2_000)
            compose.waitForIdle()
            // Coil loads the images on its own threads, unseen by waitForIdle, and fades each in
            // over 200 ms of real time from the first frame that draws it; Robolectric draws no
            // frames of its own. So this draws one every half second, as a device's screen would,
            // until Coil's memory cache has stopped filling, then lets the last fades end.
            val images = SingletonImageLoader.get(ApplicationProvider.getApplicationContext()).memoryCache
            var loaded = -1
            for (i in 1..120) {
                val now = images?.keys?.size ?: 0
                picture(scenario)
                if (now > 0 && now == loaded) break
                loaded = now
                Thread.sleep(500)
                compose.waitForIdle()
            }
            Thread.sleep(500)
            compose.waitForIdle()
            val root = compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()
            println("=== First screen ===")
            texts(root).forEach { println(it) }
            val out = File("target/app-start.png")
            out.outputStream().use { picture(scenario).compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("=== Picture: ${out.absolutePath} ===")
        }
    }

    private fun picture(scenario: ActivityScenario<MainActivity>): Bitmap {
        lateinit var bitmap: Bitmap
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
        }
        return bitmap
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
            node.children.flatMap { texts(it) }
}
