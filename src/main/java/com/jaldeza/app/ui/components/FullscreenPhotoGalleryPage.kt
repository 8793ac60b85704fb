/*
 * Renders one zoomable page of a full-screen photo pager, showing a photo with an optional caption
 * strip. The public FullscreenPhotoPage remembers a FullscreenPhotoGalleryPage built from the
 * photo list and album title and invokes it with the current page index. Each page keeps its own
 * scale and offset state, hands that state to tap and pan/zoom gesture handlers, and reads it back
 * to draw the image through a graphics layer.
 */
package com.jaldeza.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jaldeza.app.ui.theme.CatedralBlack
import com.jaldeza.app.ui.theme.CatedralWhite

/**
 * Holds the photo list and album title so that they can be reused across page changes.
 */
private class FullscreenPhotoGalleryPage(
    private val photos: List<LightboxPhoto>,
    private val albumTitle: String,
) {
    /**
     * page must be a valid index into photos, because photos[page] throws otherwise.
     */
    @Composable
    operator fun invoke(pagerScope: PagerScope, page: Int) {
        // Zoom and pan state is reset whenever the page changes
        val scale = remember(page) { mutableFloatStateOf(1f) }
        // Scale 1 with zero offsets draws the photo unzoomed and centred.
        val offsetX = remember(page) { mutableFloatStateOf(0f) }
        val offsetY = remember(page) { mutableFloatStateOf(0f) }
        val photo = photos[page]
        // Both gesture handlers write the same three state holders that the image reads below.
        // Because each pointerInput is keyed on page, its gesture coroutine restarts when the page
        // changes.
        Box(
            Modifier
                .fillMaxSize()
                .pointerInput(page, remember(scale, offsetX, offsetY) { photoZoomGestures(scale, offsetX, offsetY) })
                .pointerInput(page, remember(scale, offsetX, offsetY) { photoPanGestures(scale, offsetX, offsetY) }),
            contentAlignment = Alignment.Center,
        ) {
            // The graphics layer scales about its centre and then translates, so scale 2 with
            // offsetX 100 draws the photo twice its fitted size, shifted 100 px right.
            CatedralAsyncImage(
                url = photo.url,
                contentDescription = photo.caption.ifBlank { albumTitle },
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer(
                        scaleX = scale.floatValue,
                        scaleY = scale.floatValue,
                        translationX = offsetX.floatValue,
                        translationY = offsetY.floatValue,
                    ),
                contentScale = ContentScale.Fit,
                preferFullRes = true,
                showRetryOnError = true,
                showLoadingSpinner = true,
            )
            // The caption is drawn after the image and outside its graphics layer, so it stays
            // fixed at the bottom while the photo zooms.
            if (photo.caption.isNotBlank()) {
                Text(
                    photo.caption,
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                        .background(CatedralBlack.copy(alpha = 0.78f))
                        .padding(horizontal = 16.dp, vertical = 14.dp),
                    color = CatedralWhite,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

/** One page of the full-screen viewer: the photo at [page] with zoom, pan and its caption. */
@Composable
fun PagerScope.FullscreenPhotoPage(photos: List<LightboxPhoto>, page: Int, albumTitle: String) {
    // A new list or title builds a new page holder, while a change of page alone reuses it.
    val content = remember(photos, albumTitle) { FullscreenPhotoGalleryPage(photos, albumTitle) }
    content(this, page)
}

/** Double tap zooms in or back out. */
internal fun photoZoomGestures(
    scale: MutableFloatState,
    offsetX: MutableFloatState,
    offsetY: MutableFloatState,
): suspend PointerInputScope.() -> Unit = { detectFullscreenTaps(scale, offsetX, offsetY) }

/** Pinch zooms and drag pans the zoomed photo. */
internal fun photoPanGestures(
    scale: MutableFloatState,
    offsetX: MutableFloatState,
    offsetY: MutableFloatState,
): suspend PointerInputScope.() -> Unit = { detectFullscreenPanZoom(scale, offsetX, offsetY) }
