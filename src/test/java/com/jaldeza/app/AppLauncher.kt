package com.jaldeza.app

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Not a test: the host's part of starting the app here (stubs/run-app.sh runs it with the
 * catedral.server setting pointing at the stand-in server). It starts MainActivity under
 * Robolectric, waits for Inicio to load, prints the texts of the first screen and writes a PNG of
 * it. Its name keeps it out of `mvn test`'s default run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<CatedralApplication>()
        com.jaldeza.app.audio.PlaybackHost.install()
        ActivityScenario.launch(MainActivity::class.java).use {
            // The first API answer fills Inicio; its tab label is there from the first frame.
            compose.waitUntil(30_000) {
                compose.onAllNodesWithText("INICIO").fetchSemanticsNodes().isNotEmpty() &&
                    texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).size > 12
            }
            compose.mainClock.advanceTimeBy(2_000)
            compose.waitForIdle()
            val root = compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()
            println("=== First screen ===")
            texts(root).forEach { println(it) }
            val out = File("target/app-start.png")
            out.outputStream().use {
                compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
            }
            println("=== Picture: ${out.absolutePath} ===")
        }
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
            node.children.flatMap { texts(it) }
}
