/*
 * Loads remote images by trying an ordered list of candidate URLs, and shows a fullscreen
 * swipeable photo gallery with close and share controls. CatedralAsyncImage gets its candidates
 * from MediaUrlUtils and keeps an index into them that moves forward each time a load fails. After
 * the last candidate fails it shows a broken-image state, with an optional retry that starts the
 * list over. MediaImage forwards to CatedralAsyncImage through a composer it is given, and
 * FullscreenPhotoGalleryDialog pages through LightboxPhoto items and shares the current one as
 * plain text.
 */
package com.jaldeza.app.ui.components

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BrokenImage
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil3.compose.SubcomposeAsyncImage
import coil3.request.ImageRequest
import coil3.request.crossfade
import coil3.size.Size
import com.jaldeza.app.ui.theme.CatedralBlack
import com.jaldeza.app.ui.theme.CatedralMuted
import com.jaldeza.app.ui.theme.CatedralOrange
import com.jaldeza.app.ui.theme.CatedralSurface
import com.jaldeza.app.ui.theme.CatedralSurfaceElevated
import com.jaldeza.app.ui.theme.CatedralWhite

/**
 * The same modifier sizes the empty-list placeholder and the loaded image, so the caller's bounds
 * hold in every state.
 */
@Composable
fun CatedralAsyncImage(
    url: String,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop,
    preferFullRes: Boolean = false,
    useOriginalSize: Boolean = false,
    showLoadingSpinner: Boolean = false,
    showRetryOnError: Boolean = false
) {
    val context = LocalContext.current
    // These keys match the two states below, so a new url or preferFullRes starts again at the
    // first candidate and a fresh nonce.
    val candidates = remember(url, preferFullRes) { MediaUrlUtils.resolveImageCandidates(url, preferFullRes) }
    var candidateIdx by remember(url, preferFullRes) { mutableIntStateOf(0) }
    // The nonce is read only as a key of the request below. With a single candidate the index
    // stays 0 on retry, so bumping the nonce is the only thing that produces a new request.
    var reloadNonce by remember(url, preferFullRes) { mutableIntStateOf(0) }

    // When the resolver returns nothing, no request is made and the caller's contentDescription is
    // kept on the static icon.
    if (candidates.isEmpty()) {
        Box(
            modifier = modifier.background(CatedralSurfaceElevated),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = Icons.Filled.BrokenImage,
                contentDescription = contentDescription,
                modifier = Modifier.size(26.dp),
                tint = CatedralMuted.copy(alpha = 0.55f)
            )
        }
    } else {
        // The index only grows while it is below lastIndex, so the getOrElse fallback to the last
        // candidate only matters if the list shrinks under a stale index.
        val activeUrl = candidates.getOrElse(candidateIdx) { candidates.last() }
        // A new ImageRequest instance makes SubcomposeAsyncImage start a new load, so changing any
        // of these three keys restarts loading.
        val request = remember(activeUrl, useOriginalSize, reloadNonce) {
            ImageRequest.Builder(context)
                .data(activeUrl)
                .crossfade(true)
                .apply {
                    // Size.ORIGINAL makes Coil decode at the source's full pixel size rather than
                    // at the size of the layout.
                    if (useOriginalSize) size(Size.ORIGINAL)
                }
                .build()
        }

        SubcomposeAsyncImage(
            model = request,
            contentDescription = contentDescription,
            modifier = modifier,
            loading = {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(CatedralSurfaceElevated),
                    contentAlignment = Alignment.Center
                ) {
                    // Without the spinner, the loading state is just the elevated-surface fill.
                    if (showLoadingSpinner) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(28.dp),
                            color = CatedralOrange,
                            strokeWidth = 2.5.dp
                        )
                    }
                }
            },
            error = {
                // While fallback candidates remain, move on to the next one instead of showing the error state.
                val hasNext = candidateIdx < candidates.lastIndex
                if (hasNext) {
                    // Keyed on the failed URL and index, so the increment runs once per failure.
                    // The new index changes activeUrl and the request, which starts the next load.
                    // With three candidates that all fail, the index goes 0, 1, 2; at 2, hasNext
                    // is false because 2 < 2 fails, and the final error state shows.
                    LaunchedEffect(activeUrl, candidateIdx) {
                        candidateIdx += 1
                    }
                    // While switching to the next candidate, this mirrors the loading state so the
                    // error look is not shown between attempts.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(CatedralSurfaceElevated),
                        contentAlignment = Alignment.Center
                    ) {
                        if (showLoadingSpinner) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(24.dp),
                                color = CatedralOrange,
                                strokeWidth = 2.dp
                            )
                        }
                    }
                } else {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(CatedralSurfaceElevated),
                        contentAlignment = Alignment.Center
                    ) {
                        // The column keeps the icon and the optional retry button centred together
                        // inside the fill.
                        Column(
                            modifier = Modifier.padding(8.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Icon(
                                imageVector = Icons.Filled.BrokenImage,
                                contentDescription = "Imagen no disponible",
                                modifier = Modifier.size(26.dp),
                                tint = CatedralMuted.copy(alpha = 0.65f)
                            )
                            if (showRetryOnError) {
                                // Retry returns to the first candidate and bumps the nonce, so the
                                // whole list is tried again even when it has only one entry.
                                TextButton(
                                    onClick = {
                                        candidateIdx = 0
                                        reloadNonce += 1
                                    },
                                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 2.dp)
                                ) {
                                    RetryLabel()
                                }
                            }
                        }
                    }
                }
            },
            contentScale = contentScale
        )
    }
}

/**
 * The image call in the compiled form MediaImageRestartLambda re-runs, with Compose's composer and
 * flags passed by hand. With [fallback] on, a blank [url] shows [fallbackUrl]; [placeholder] shows
 * the loading spinner. The image always crossfades and is cached by the shared image loader.
 */
internal fun MediaImage(
    url: String,
    fallbackUrl: String,
    modifier: Modifier,
    contentScale: ContentScale,
    cache: Boolean,
    crossfade: Boolean,
    placeholder: Boolean,
    fallback: Boolean,
    composer: Composer,
    changed: Int,
    default: Int,
) {
    // Only url, modifier, contentScale and placeholder reach CatedralAsyncImage. The other
    // parameters take their defaults there, so this image never asks for full resolution, original
    // size or a retry button.
    val content: @Composable () -> Unit = {
        CatedralAsyncImage(
            url = if (fallback) url.ifBlank { fallbackUrl } else url,
            contentDescription = null,
            modifier = modifier,
            contentScale = contentScale,
            showLoadingSpinner = placeholder,
        )
    }
    // A composable lambda is compiled to a (Composer, Int) function, which runs it in this composer.
    @Suppress("UNCHECKED_CAST")
    (content as (Composer, Int) -> Unit)(composer, changed)
}

/**
 * Shows photos in a full-screen dialog with a horizontal pager. The counter and share action
 * follow the pager's current page.
 */
@Composable
fun FullscreenPhotoGalleryDialog(
    photos: List<LightboxPhoto>,
    initialIndex: Int,
    albumTitle: String,
    onDismiss: () -> Unit
) {
    // This return must come before coerceIn: an empty list has lastIndex -1, and coerceIn(0, -1)
    // would throw for an empty range.
    if (photos.isEmpty()) return
    val context = LocalContext.current
    // Clamps the start page, so 7 with three photos opens page 2 and -1 opens page 0.
    val safeStart = initialIndex.coerceIn(0, photos.lastIndex)
    // The page count is a lambda, so the pager reads photos.size when it needs it rather than a
    // fixed number.
    val pagerState = rememberPagerState(initialPage = safeStart, pageCount = { photos.size })

    // Turning off the platform default width lets the black backdrop cover the whole screen width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(CatedralBlack),
            contentAlignment = Alignment.TopStart
        ) {
            // The pager is drawn first, so the top bar row drawn after it sits over the photos.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxSize()
            ) { page ->
                FullscreenPhotoPage(photos = photos, page = page, albumTitle = albumTitle)
            }

            // SpaceBetween puts close at the start and share at the end, with the counter between
            // them when it is shown.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.TopCenter)
                    .background(CatedralBlack.copy(alpha = 0.55f))
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(
                    onClick = onDismiss,
                    modifier = Modifier
                        .clip(CircleShape)
                        .background(CatedralSurface.copy(alpha = 0.7f))
                ) {
                    CloseIcon()
                }

                // The counter is 1-based: page 0 of five photos reads "1 / 5". It is hidden for a
                // single photo.
                if (photos.size > 1) {
                    Text(
                        text = "${pagerState.currentPage + 1} / ${photos.size}",
                        modifier = Modifier
                            .clip(RoundedCornerShape(20.dp))
                            .background(CatedralSurface.copy(alpha = 0.8f))
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                        color = CatedralWhite,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }

                // The current page is read at click time. The shared text is the caption, or
                // albumTitle when the caption is blank, followed by the first full-resolution
                // candidate. Blank parts are dropped and the rest joined by newlines, so a blank
                // caption and blank URL leave only the title.
                IconButton(
                    onClick = {
                        val current = photos[pagerState.currentPage]
                        val shareUrl = MediaUrlUtils.resolveImageCandidates(current.url, preferFullRes = true).firstOrNull().orEmpty()
                        val send = Intent(Intent.ACTION_SEND).apply {
                            // Plain-text type lets any text-sharing app receive the caption and
                            // link.
                            type = "text/plain"
                            putExtra(
                                Intent.EXTRA_TEXT,
                                listOf(current.caption.ifBlank { albumTitle }, shareUrl)
                                    .filter { it.isNotBlank() }
                                    .joinToString("\n")
                            )
                        }
                        runCatching {
                            // Any exception from starting the chooser is discarded, so a failed
                            // launch leaves the dialog open without crashing.
                            context.startActivity(Intent.createChooser(send, "Compartir imagen"))
                        }
                    },
                    modifier = Modifier
                        .clip(CircleShape)
                        .background(CatedralSurface.copy(alpha = 0.7f))
                ) {
                    ShareIcon()
                }
            }
        }
    }
}

/**
 * The icon helpers keep the close and share buttons' fixed white tint and spoken labels in one
 * place.
 */
@Composable
private fun CloseIcon() {
    Icon(Icons.Filled.Close, contentDescription = "Cerrar", tint = CatedralWhite)
}

@Composable
private fun ShareIcon() {
    Icon(Icons.Filled.Share, contentDescription = "Compartir", tint = CatedralWhite)
}

/**
 * The label for the retry button shown in CatedralAsyncImage's final error state.
 */
@Composable
private fun RetryLabel() {
    Text("Reintentar", color = CatedralOrange, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
}
