/*
 * Renders a blog post's detail view as a sequence of composables placed into the caller's layout:
 * a top bar with back, save and share buttons, then an optional featured image, a category line,
 * the title, a date·author line and the body. It holds no state of its own. Saving goes through
 * MainViewModel, and sharing uses an Android chooser on the given Context. Both the featured image
 * and the HTML body open the photo viewer by writing a photo list and a start index into the
 * shared lightboxState. The heart icon follows only the isFav argument, so it changes only when
 * the caller recomposes with a new value.
 */
package com.jaldeza.app.ui.screens

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jaldeza.app.data.remote.dto.BlogDetailDto
import com.jaldeza.app.ui.components.CatedralAsyncImage
import com.jaldeza.app.ui.components.LightboxPhoto
import com.jaldeza.app.ui.components.RichHtmlContent
import com.jaldeza.app.ui.theme.CatedralMuted
import com.jaldeza.app.ui.theme.CatedralOrange
import com.jaldeza.app.ui.theme.CatedralWhite
import com.jaldeza.app.ui.viewmodel.MainViewModel

/**
 * Artículo del blog: cabecera con atrás + guardar/compartir,
 * imagen destacada (toque → visor con las fotos del artículo),
 * categorías, título grande, fecha·autor y contenido HTML.
 */
@Composable
internal fun BlogDetailItem(
    post: BlogDetailDto,
    allPhotos: List<LightboxPhoto>,
    onOpenLink: (String) -> Unit,
    onBack: () -> Unit,
    viewModel: MainViewModel,
    context: Context,
    isFav: Boolean,
    lightboxState: MutableState<Pair<List<LightboxPhoto>, Int>?>,
) {
    // SpaceBetween pins the back button to the left edge and the save/share group to the right.
    Row(
        Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, "Volver", tint = CatedralWhite)
        }
        Row {
            // Passes the kind "blog" along with the post's id, title, image and url; what toggling
            // does is up to the view model.
            IconButton(onClick = { viewModel.toggleFavorite("blog", post.id, post.title, post.image, post.url) }) {
                Icon(
                    if (isFav) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder, "Guardar",
                    tint = if (isFav) CatedralOrange else CatedralWhite,
                )
            }
            // runCatching absorbs any exception from startActivity, so a failed launch leaves the
            // tap with no effect instead of crashing.
            IconButton(onClick = {
                val share = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    // The shared text has the title on the first line and the URL on the second.
                    putExtra(Intent.EXTRA_TEXT, "${post.title}\n${post.url}")
                }
                runCatching { context.startActivity(Intent.createChooser(share, "Compartir artículo")) }
            }) { Icon(Icons.Filled.Share, "Compartir", tint = CatedralWhite) }
        }
    }

    // A blank image string skips both the image and its spacer. When allPhotos is empty, tapping
    // the image does nothing.
    if (post.image.isNotBlank()) {
        // Toque → visor con todas las fotos del artículo, empezando por la primera.
        CatedralAsyncImage(
            post.image, post.title,
            Modifier
                .fillMaxWidth().heightIn(min = 190.dp, max = 300.dp)
                .clip(RoundedCornerShape(16.dp))
                .clickable { if (allPhotos.isNotEmpty()) lightboxState.value = allPhotos to 0 },
            ContentScale.Crop, true, false, true, true,
        )
        Spacer(Modifier.height(14.dp))
    }
    if (post.categories.isNotEmpty()) {
        // Category names are upper-cased and joined, so "news" and "events" become "NEWS ·
        // EVENTS".
        Text(
            post.categories.joinToString(" · ") { it.name.uppercase() },
            color = CatedralOrange, fontSize = 11.sp, fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(6.dp))
    }
    Text(post.title, color = CatedralWhite, fontSize = 22.sp, fontWeight = FontWeight.Bold, lineHeight = 28.sp)
    Spacer(Modifier.height(6.dp))
    // Keeps at most the first ten characters of date. Blank parts become null and are dropped, so
    // an author alone shows with no leading separator. When both parts are blank, meta is empty
    // and no line is drawn.
    val meta = listOfNotNull(
        post.date.take(10).ifBlank { null },
        post.author.ifBlank { null },
    ).joinToString(" · ")
    if (meta.isNotBlank()) Text(meta, color = CatedralMuted, fontSize = 12.sp)
    // This spacer stays even when the meta line is hidden.
    Spacer(Modifier.height(16.dp))
    // Full HTML takes precedence over the excerpt. Its gallery callback opens the viewer with the
    // list and index that RichHtmlContent supplies, not with allPhotos.
    if (post.contentHtml.isNotBlank()) {
        com.jaldeza.app.ui.components.RichHtmlContent(
            html = post.contentHtml,
            postImage = post.image,
            onOpenLink = onOpenLink,
            onOpenGallery = { photos, idx -> lightboxState.value = photos to idx },
        )
    } else if (post.excerpt.isNotBlank()) {
        // Sin contenido completo → al menos el extracto.
        Text(post.excerpt, color = CatedralWhite, fontSize = 15.sp, lineHeight = 22.sp)
    }
}
