/*
 * Renders WordPress HTML through WordPressHtmlParser and RichHtmlContent, and checks the
 * fullscreen photo viewer. Tests check parsed blocks directly and also compose them, capturing
 * link and gallery callbacks in local variables. A singleton image loader without network fetchers
 * is installed before each test and reset after it, so images always end in their failure state.
 */
package com.jaldeza.app.ui.components

import android.app.Application
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.text.LinkAnnotation
import androidx.test.core.app.ApplicationProvider
import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.serviceLoaderEnabled
import com.jaldeza.app.ui.components.HtmlContentBlock.EmbedMediaBlock
import com.jaldeza.app.ui.components.HtmlContentBlock.GalleryGridBlock
import com.jaldeza.app.ui.components.HtmlContentBlock.Heading
import com.jaldeza.app.ui.components.HtmlContentBlock.ImageBlock
import com.jaldeza.app.ui.components.HtmlContentBlock.Paragraph
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// Components alone: a plain Application, none of the app's start-up.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RichHtmlContentTest {
    @get:Rule
    val compose = createComposeRule()

    private val img = "http://127.0.0.1:1/wp-content/uploads"

    // Images load through a loader with no network fetcher: they fail at once, nothing leaves the machine.
    @Before
    fun noNetworkImages() {
        // With the service loader off, no network fetcher is registered, so the image URLs cannot
        // load.
        SingletonImageLoader.setUnsafe(ImageLoader.Builder(ApplicationProvider.getApplicationContext()).serviceLoaderEnabled(false).build())
    }

    @After
    fun resetImages() = SingletonImageLoader.reset()

    @Test
    fun postHtmlRendersWithWorkingLinkAndImageThatOpensViewer() {
        val html = """
            <h2>Concierto de aniversario</h2>
            <p>Compra tus entradas en <a href="https://127.0.0.1/entradas">la taquilla en línea del teatro</a> desde hoy<br>Puertas: 7 pm</p>
            <p><img src="$img/uno.jpg" alt="Uno"><img src="$img/dos.jpg" alt="Dos"></p>
            <iframe src="https://www.youtube.com/embed/abc123?rel=0"></iframe>
        """.trimIndent()
        // Two images inside one paragraph become a gallery grid, and the YouTube iframe becomes an
        // embed with a watch URL.
        val blocks = WordPressHtmlParser.parse(html)
        assertEquals(Heading(2, "Concierto de aniversario"), blocks[0])
        assertTrue(blocks[1] is Paragraph)
        assertEquals(listOf(LightboxPhoto("$img/uno.jpg", "Uno"), LightboxPhoto("$img/dos.jpg", "Dos")), (blocks[2] as GalleryGridBlock).photos)
        assertEquals("https://www.youtube.com/watch?v=abc123", (blocks[3] as EmbedMediaBlock).openUrl)
        assertEquals(4, blocks.size)

        val opened = mutableListOf<String>()
        var gallery: Pair<List<LightboxPhoto>, Int>? = null
        compose.setContent {
            // Opened links go to opened; a gallery tap records its photos and index.
            RichHtmlContent(html, "", { opened += it }, { photos, index -> gallery = photos to index })
        }
        compose.onNodeWithText("Concierto de aniversario").assertExists()
        // The link's own listener, as a tap on it runs it (text is not laid out for real taps here).
        val text = compose.onNodeWithText("taquilla", substring = true).fetchSemanticsNode().config[SemanticsProperties.Text].single()
        // The link's text is flattened into the paragraph, and <br> becomes a newline.
        assertEquals("Compra tus entradas en la taquilla en línea del teatro desde hoy\nPuertas: 7 pm", text.text)
        val link = text.getLinkAnnotations(0, text.length).single().item as LinkAnnotation.Clickable
        // Calling the listener directly does what a tap on the link would do.
        link.linkInteractionListener!!.onClick(link)
        assertEquals(listOf("https://127.0.0.1/entradas"), opened)
        // The embed card's button opens the watch URL through the same callback.
        compose.onNodeWithText("Ver video en YouTube").performClick()
        assertEquals("https://www.youtube.com/watch?v=abc123", opened.last())

        // The embed's failed thumbnail shows the same icon inside the embed card, which is left out.
        val image = hasClickAction() and hasContentDescription("Imagen no disponible") and !hasText("YouTube", substring = true)
        // Waits until both gallery images have failed and show their placeholder.
        compose.waitUntil(5_000) { compose.onAllNodes(image).fetchSemanticsNodes().size == 2 }
        compose.onAllNodes(image)[1].performClick()
        // Tapping the second image passes the whole gallery with index 1.
        assertEquals((blocks[2] as GalleryGridBlock).photos to 1, gallery)
    }

    @Test
    fun viewerShowsCounterAndMovesBetweenPhotos() {
        val photos = (1..3).map { LightboxPhoto("$img/p$it.jpg", "Foto $it") }
        compose.setContent { FullscreenPhotoGalleryDialog(photos, initialIndex = 1, albumTitle = "Álbum", onDismiss = {}) }
        // The counter is one-based, so initialIndex 1 shows "2 / 3".
        compose.onNodeWithText("2 / 3").assertExists()
        // A left swipe moves to the next photo.
        compose.onNode(hasScrollAction()).performTouchInput { swipeLeft() }
        compose.onNodeWithText("3 / 3").assertExists()
    }

    @Test
    fun parserDropsRepeatedImagesAndGroupsOnlyRuns() {
        // The featured image and a resized copy of a body image are the same picture.
        val html = """
            <p><img src="$img/portada-300x200.jpg"></p>
            <figure><img src="$img/a.jpg"><figcaption>Escenario</figcaption></figure>
            <p>Texto</p>
            <img src="$img/b-1024x683.jpg"><a href="$img/b.jpg"><img src="$img/b-150x150.jpg"></a>
            <img src="$img/c.svg">
        """.trimIndent()
        // portada-300x200.jpg is a size variant of the featured image and is dropped; the figure
        // keeps its caption.
        val blocks = WordPressHtmlParser.parse(html, featuredImage = "$img/portada.jpg")
        // b-150x150.jpg links to b.jpg, so it is the same picture as b-1024x683.jpg and only the
        // first remains; c.svg produces no block.
        assertEquals(listOf(ImageBlock("$img/a.jpg", "Escenario"), Paragraph("Texto"), ImageBlock("$img/b-1024x683.jpg")), blocks)

        val two = WordPressHtmlParser.parse("<img src=\"$img/x.jpg\"><img src=\"$img/y.jpg\"><h3>Fin</h3>")
        // Two images in a row form a grid, while a single image stays an ImageBlock.
        assertEquals(listOf(GalleryGridBlock(listOf(LightboxPhoto("$img/x.jpg"), LightboxPhoto("$img/y.jpg"))), Heading(3, "Fin")), two)
    }

    @Test
    fun parserKeepsOnlyKnownEmbeds() {
        val html = """
            <iframe src="https://open.spotify.com/embed/album/42"></iframe>
            <p><iframe src="https://www.facebook.com/plugins/video.php?href=https%3A%2F%2Fwww.facebook.com%2Fpagina%2Fvideos%2F9"></iframe></p>
            <iframe src="https://maps.example/embed?x=1"></iframe>
        """.trimIndent()
        val embeds = WordPressHtmlParser.parse(html).map { it as EmbedMediaBlock }
        assertEquals(listOf(SocialPlatform.SPOTIFY, SocialPlatform.FACEBOOK), embeds.map { it.platform })
        // The Spotify URL loses its embed segment, and the Facebook one comes from its decoded
        // href; the unknown map host produces no block.
        assertEquals(listOf("https://open.spotify.com/album/42", "https://www.facebook.com/pagina/videos/9"), embeds.map { it.openUrl })
    }
}
