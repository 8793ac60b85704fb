/*
 * Renders one post summary as a full-width clickable card inside a lazy list, showing a cropped
 * image, an orange label, then the title and excerpt. The instance holds the post and the open
 * callback. Its composable extension runs on a LazyItemScope, so it can only be called from a lazy
 * list's item content. Tapping anywhere on the card passes the post's id to onOpenBlog.
 */
package com.jaldeza.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jaldeza.app.data.remote.dto.PostSummaryDto
import com.jaldeza.app.ui.components.CatedralAsyncImage
import com.jaldeza.app.ui.theme.CatedralMuted
import com.jaldeza.app.ui.theme.CatedralOrange
import com.jaldeza.app.ui.theme.CatedralSurface
import com.jaldeza.app.ui.theme.CatedralWhite

internal class LeadItem(
    private val onOpenBlog: (Int) -> Unit,
    private val lead: PostSummaryDto,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Remembered with both the callback and the post as keys, so recompositions reuse the same
        // lambda and clickable gets a stable onClick until either one changes.
        val onLeadClick = remember(onOpenBlog, lead) { { onOpenBlog(lead.id) } }
        Card(
            modifier = Modifier.fillMaxWidth().clickable(onClick = onLeadClick),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = CatedralSurface),
        ) {
            Column {
                // Arguments are positional: the post's image and title, a full-width box 205 dp
                // high, crop scaling, and a trailing true whose effect is defined by
                // CatedralAsyncImage.
                CatedralAsyncImage(
                    lead.image,
                    lead.title,
                    Modifier.fillMaxWidth().height(205.dp),
                    ContentScale.Crop,
                    true,
                )
                Column(modifier = Modifier.padding(16.dp)) {
                    Text(
                        text = "DESTACADO",
                        color = CatedralOrange,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Spacer(Modifier.height(6.dp))
                    // The title and excerpt each stop at two lines with an ellipsis, which keeps
                    // the card's height bounded for long posts.
                    Text(
                        text = lead.title,
                        color = CatedralWhite,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Spacer(Modifier.height(6.dp))
                    Text(
                        text = lead.excerpt,
                        color = CatedralMuted,
                        fontSize = 13.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}
