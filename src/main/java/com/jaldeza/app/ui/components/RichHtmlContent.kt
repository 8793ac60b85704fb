/*
 * Turns a post's HTML into a vertical column of Compose views. WordPressHtmlParser splits the HTML
 * into HtmlContentBlock values, and a when over each block's type picks its layout. Parsing is
 * remembered per html and postImage pair. A single photo list is derived from the block list, so
 * every image or gallery tap indexes into the same ordered list. Text links, embeds, social pills
 * and callouts all hand a URL to onOpenLink, so this composable never navigates by itself.
 */
package com.jaldeza.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jaldeza.app.ui.theme.CatedralDivider
import com.jaldeza.app.ui.theme.CatedralMuted
import com.jaldeza.app.ui.theme.CatedralOrange
import com.jaldeza.app.ui.theme.CatedralSurface
import com.jaldeza.app.ui.theme.CatedralWhite

/**
 * Renders post HTML as the blocks of [WordPressHtmlParser]. [postImage] is the featured image, so
 * the same image in the body is not shown twice. An image or gallery tap passes every photo of the
 * content and the tapped one's index to [onOpenGallery]; links go to [onOpenLink].
 */
@Composable
fun RichHtmlContent(
    html: String,
    postImage: String,
    onOpenLink: (String) -> Unit,
    onOpenGallery: (List<LightboxPhoto>, Int) -> Unit,
) {
    // Parsing reruns only when html or postImage changes, and it runs on the composition thread
    // during that recomposition.
    val blocks = remember(html, postImage) { WordPressHtmlParser.parse(html, postImage) }
    // Photos follow block order. An image A, then a gallery of B and C, then an image D gives [A,
    // B, C, D], and tapping C opens the gallery at index 2.
    val photos = remember(blocks) {
        blocks.flatMap {
            when (it) {
                is HtmlContentBlock.ImageBlock -> listOf(LightboxPhoto(it.url, it.caption))
                is HtmlContentBlock.GalleryGridBlock -> it.photos
                else -> emptyList()
            }
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // Blocks are laid out top to bottom with 14dp between them.
        blocks.forEach { block ->
            when (block) {
                is HtmlContentBlock.Heading -> Text(
                    block.text,
                    color = CatedralWhite,
                    fontSize = when (block.level) { 1 -> 24.sp; 2 -> 21.sp; 3 -> 18.sp; else -> 16.sp },
                    fontWeight = FontWeight.Bold,
                )

                is HtmlContentBlock.Paragraph -> {
                    // The annotated text is rebuilt whenever the snippet or the onOpenLink
                    // instance changes, so a caller passing a fresh lambda on each recomposition
                    // rebuilds it each time.
                    val text = remember(block.htmlSnippet, onOpenLink) {
                        WordPressHtmlParser.buildClickableAnnotatedText(block.htmlSnippet, onOpenLink)
                    }
                    // Per the parser's name and the onOpenLink argument, link taps inside a
                    // paragraph go to onOpenLink through the annotated text.
                    Text(text, color = CatedralWhite.copy(alpha = 0.92f), fontSize = 15.sp, lineHeight = 23.sp)
                }

                is HtmlContentBlock.Quote -> Row(Modifier.height(IntrinsicSize.Min)) {
                    // The Row is sized with IntrinsicSize.Min height, so fillMaxHeight makes this
                    // 3dp bar exactly as tall as the quote text.
                    Box(Modifier.width(3.dp).fillMaxHeight().background(CatedralOrange))
                    Text(
                        block.text,
                        modifier = Modifier.padding(start = 12.dp),
                        color = CatedralMuted,
                        fontSize = 15.sp,
                        fontStyle = FontStyle.Italic,
                        lineHeight = 22.sp,
                    )
                }

                is HtmlContentBlock.ImageBlock -> Column {
                    // Width fills the column while height is held between 180 and 420 dp, so very
                    // tall or very short images are bounded.
                    CatedralAsyncImage(
                        url = block.url,
                        contentDescription = block.caption.ifBlank { "Imagen" },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 180.dp, max = 420.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .clickable { onOpenGallery(photos, photos.indexOfFirst { it.url == block.url }.coerceAtLeast(0)) },
                        contentScale = ContentScale.FillWidth,
                        showLoadingSpinner = true,
                    )
                    // The caption line is added only for non-blank captions, and the content
                    // description falls back to "Imagen".
                    if (block.caption.isNotBlank()) {
                        Text(block.caption, Modifier.padding(top = 6.dp), color = CatedralMuted, fontSize = 12.sp)
                    }
                }

                is HtmlContentBlock.GalleryGridBlock -> Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // chunked(2) makes rows of two, so five photos give rows of 2, 2 and 1.
                    block.photos.chunked(2).forEach { row ->
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            // weight(1f) with aspectRatio(1f) makes each tile square and half the
                            // row's width, minus the 6dp gap.
                            row.forEach { photo ->
                                CatedralAsyncImage(
                                    url = photo.url,
                                    contentDescription = photo.caption.ifBlank { "Imagen" },
                                    modifier = Modifier
                                        .weight(1f)
                                        .aspectRatio(1f)
                                        .clip(RoundedCornerShape(8.dp))
                                        .clickable { onOpenGallery(photos, photos.indexOf(photo).coerceAtLeast(0)) },
                                )
                            }
                            // A lone last photo keeps the width of one column.
                            if (row.size == 1) Spacer(Modifier.weight(1f))
                        }
                    }
                }

                is HtmlContentBlock.EmbedMediaBlock -> Row(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(CatedralSurface)
                        .border(1.dp, block.platform.brandColor.copy(alpha = 0.6f), RoundedCornerShape(12.dp))
                        .clickable { onOpenLink(block.openUrl) }
                        .padding(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // With a thumbnail, a 16:9 image 112dp wide is shown. Without one, a small dot
                    // in the platform's brand colour is shown. Both cases are followed by the same
                    // 12dp gap, so the title lines up the same way.
                    if (block.thumbnailUrl.isNotBlank()) {
                        CatedralAsyncImage(
                            url = block.thumbnailUrl,
                            contentDescription = block.title,
                            modifier = Modifier.width(112.dp).aspectRatio(16f / 9f).clip(RoundedCornerShape(8.dp)),
                        )
                        Spacer(Modifier.width(12.dp))
                    } else {
                        Box(Modifier.size(12.dp).clip(RoundedCornerShape(6.dp)).background(block.platform.brandColor))
                        Spacer(Modifier.width(12.dp))
                    }
                    // weight(1f) gives the title and subtitle the width left after the leading
                    // image or dot, and the subtitle ellipsizes after two lines.
                    Column(Modifier.weight(1f)) {
                        Text(block.title, color = CatedralWhite, fontWeight = FontWeight.Bold, fontSize = 15.sp)
                        Text(block.subtitle, color = CatedralMuted, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    }
                }

                is HtmlContentBlock.SocialBarBlock -> Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The row scrolls sideways, so any number of link pills stay on one line
                    // instead of wrapping.
                    block.links.forEach { link ->
                        Text(
                            link.label,
                            modifier = Modifier
                                .clip(RoundedCornerShape(20.dp))
                                .border(1.dp, link.platform.brandColor, RoundedCornerShape(20.dp))
                                .clickable { onOpenLink(link.url) }
                                .padding(horizontal = 14.dp, vertical = 8.dp),
                            color = CatedralWhite,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }

                is HtmlContentBlock.InternalCalloutLink -> Text(
                    block.label,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(CatedralSurface)
                        .border(1.dp, CatedralDivider, RoundedCornerShape(12.dp))
                        .clickable { onOpenLink(block.url) }
                        .padding(14.dp),
                    color = CatedralOrange,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                )

                is HtmlContentBlock.ListBlock -> Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Ordered lists number from the item's position, starting at 1. Unordered
                    // lists use a bullet, and both use a fixed 24dp gutter so item texts line up.
                    block.items.forEachIndexed { index, item ->
                        Row {
                            Text(
                                if (block.ordered) "${index + 1}." else "•",
                                Modifier.width(24.dp),
                                color = CatedralOrange,
                                fontSize = 15.sp,
                            )
                            // Items are plain strings here, so they carry no clickable links,
                            // unlike paragraphs.
                            Text(item, color = CatedralWhite.copy(alpha = 0.92f), fontSize = 15.sp, lineHeight = 22.sp)
                        }
                    }
                }
            }
        }
    }
}
