/*
 * Turns WordPress post HTML into an ordered list of typed content blocks for Compose, a flat photo
 * list for a lightbox, and link-annotated text. parse first removes comments, scripts and styles.
 * It then scans the HTML with one alternation regex and sends each matched token to a handler
 * chosen by its opening tag, while the text between tokens goes to emitTextOrLinksFromGap. Every
 * image path goes through a local addUniqueImage closure that shares one set of canonical keys,
 * seeded with the featured image, so repeated images are dropped. coalesceBlocks finally merges
 * adjacent images into galleries and adjacent social bars into one bar.
 */
package com.jaldeza.app.ui.components

import android.net.Uri
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.core.text.HtmlCompat
import com.jaldeza.app.ui.navigation.CatedralLinkManager
import com.jaldeza.app.ui.theme.CatedralOrange
import java.util.Locale
import java.util.regex.Pattern

/**
 * Holds no state; each call builds its own lists and sets, so calls do not affect one another.
 */
object WordPressHtmlParser {

    /**
     * The featured image comes first and gets no caption. Each body <img> follows in document
     * order, with its alt text as the caption.
     */
    fun extractAllImageUrls(contentHtml: String, featuredImage: String = ""): List<LightboxPhoto> {
        val photos = mutableListOf<LightboxPhoto>()
        val seen = mutableSetOf<String>()

        val cleanFeatured = MediaUrlUtils.normalizeMediaUrl(featuredImage)
        if (cleanFeatured.isNotBlank()) {
            seen.add(MediaUrlUtils.canonicalImageKey(cleanFeatured))
            photos.add(LightboxPhoto(cleanFeatured))
        }

        // This matches every <img> tag, including ones inside figures or links. A linked image
        // therefore contributes the URL from its tag, not the link target that parse may prefer.
        val imgRegex = Pattern.compile("<img\\b[^>]+>", Pattern.CASE_INSENSITIVE)
        val imgMatcher = imgRegex.matcher(contentHtml)
        while (imgMatcher.find()) {
            val tag = imgMatcher.group()
            val url = extractBestImageUrlFromImgTag(tag)
            // A URL whose canonical key was already added, including the featured image's, is
            // skipped because seen.add returns false.
            if (url.isNotBlank() && seen.add(MediaUrlUtils.canonicalImageKey(url))) {
                photos.add(LightboxPhoto(url, extractAttr(tag, "alt")))
            }
        }

        return photos
    }

    fun parse(contentHtml: String, featuredImage: String = ""): List<HtmlContentBlock> {
        // Blank input yields no blocks, and the featured image is not turned into a block here
        // either.
        if (contentHtml.isBlank()) return emptyList()

        val rawBlocks = mutableListOf<HtmlContentBlock>()
        val seenImageKeys = mutableSetOf<String>()
        // A closure over rawBlocks and seenImageKeys, passed by reference to the figure and
        // paragraph parsers so that all image sources share one dedupe set. It drops blank and
        // .svg URLs, and any URL whose canonical key is blank or already seen.
        fun addUniqueImage(url: String, caption: String = "") {
            val normalized = MediaUrlUtils.normalizeMediaUrl(url)
            if (normalized.isBlank() || normalized.endsWith(".svg", ignoreCase = true)) return

            val key = MediaUrlUtils.canonicalImageKey(normalized)
            if (key.isBlank() || !seenImageKeys.add(key)) return

            rawBlocks.add(HtmlContentBlock.ImageBlock(url = normalized, caption = caption))
        }

        // The featured image's key is only seeded, not emitted, so the body copy of the header
        // image is not shown a second time.
        val featuredKey = MediaUrlUtils.canonicalImageKey(featuredImage)
        if (featuredKey.isNotBlank()) seenImageKeys.add(featuredKey)

        // Comments are removed first so that commented-out markup is never tokenized. Script and
        // style bodies would otherwise surface as gap text. The lazy .*? ends each removal at the
        // first closing tag.
        val cleaned = contentHtml
            .replace(Regex("<!--.*?-->", RegexOption.DOT_MATCHES_ALL), "")
            .replace(Regex("<script\\b[^>]*>.*?</script>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)), "")
            .replace(Regex("<style\\b[^>]*>.*?</style>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)), "")

        // Group 1 is the whole token. Group 2 is the heading digit, which the \2 backreference
        // reuses so that <h2> must close with </h2>. Group 3 is the heading body, 4 the
        // blockquote, 5 ul, 6 ol and 7 p. Figures come before bare images, so images inside a
        // figure are consumed with it. Lazy bodies end at the first matching closer, which also
        // applies to the social wrapper's first </div>.
        val tokenRegex = Pattern.compile(
            "(<figure\\b[^>]*>.*?</figure>" +
                "|<div\\b[^>]*class=[\"'][^\"']*elementor-social-icons-wrapper[^\"']*[\"'][^>]*>.*?</div>" +
                "|<h([1-4])\\b[^>]*>(.*?)</h\\2>" +
                "|<blockquote\\b[^>]*>(.*?)</blockquote>" +
                "|<ul\\b[^>]*>(.*?)</ul>" +
                "|<ol\\b[^>]*>(.*?)</ol>" +
                "|<iframe\\b[^>]*>.*?</iframe>" +
                "|<iframe\\b[^>]*/>" +
                "|<p\\b[^>]*>(.*?)</p>" +
                "|<a\\b[^>]*>\\s*<img\\b[^>]+>\\s*</a>" +
                "|<img\\b[^>]+>)",
            Pattern.CASE_INSENSITIVE or Pattern.DOTALL,
        )

        val matcher = tokenRegex.matcher(cleaned)
        var lastEnd = 0

        // lastEnd marks where the previous token ended. Any unmatched text before the current
        // token is handled as a gap.
        while (matcher.find()) {
            if (matcher.start() > lastEnd) {
                emitTextOrLinksFromGap(cleaned.substring(lastEnd, matcher.start()), rawBlocks)
            }
            lastEnd = matcher.end()

            val token = matcher.group(1).orEmpty()
            when {
                // This check runs before the tag-prefix cases. Any token whose text contains this
                // class name takes this branch, whatever its tag is.
                token.lowercase(Locale.US).contains("elementor-social-icons-wrapper") -> {
                    val items = extractSocialLinks(token)
                    if (items.isNotEmpty()) rawBlocks.add(HtmlContentBlock.SocialBarBlock(items))
                }

                token.lowercase(Locale.US).startsWith("<figure") -> parseFigureBlock(token, ::addUniqueImage, rawBlocks)

                token.lowercase(Locale.US).startsWith("<h") -> {
                    // The heading level falls back to 2 if group 2 is missing. Headings with no
                    // visible text are dropped.
                    val level = matcher.group(2)?.toIntOrNull() ?: 2
                    val text = stripToPlainText(matcher.group(3).orEmpty())
                    if (text.isNotBlank()) rawBlocks.add(HtmlContentBlock.Heading(level, text))
                }

                token.lowercase(Locale.US).startsWith("<blockquote") -> {
                    val text = stripToPlainText(matcher.group(4).orEmpty())
                    if (text.isNotBlank()) rawBlocks.add(HtmlContentBlock.Quote(text))
                }

                // List items are reduced to plain text, and blank items are skipped. A list with
                // no remaining items emits nothing.
                token.lowercase(Locale.US).startsWith("<ul") || token.lowercase(Locale.US).startsWith("<ol") -> {
                    val ordered = token.lowercase(Locale.US).startsWith("<ol")
                    val inner = if (ordered) matcher.group(6).orEmpty() else matcher.group(5).orEmpty()
                    // The item regex is lazy, so a nested list's inner </li> ends the outer item
                    // early.
                    val itemRegex = Pattern.compile("<li\\b[^>]*>(.*?)</li>", Pattern.CASE_INSENSITIVE or Pattern.DOTALL)
                    val itemMatcher = itemRegex.matcher(inner)
                    val items = mutableListOf<String>()
                    while (itemMatcher.find()) {
                        val item = stripToPlainText(itemMatcher.group(1).orEmpty())
                        if (item.isNotBlank()) items.add(item)
                    }
                    if (items.isNotEmpty()) rawBlocks.add(HtmlContentBlock.ListBlock(ordered, items))
                }

                // Iframes that parseIframe does not recognize return null and are silently
                // dropped.
                token.lowercase(Locale.US).startsWith("<iframe") -> parseIframe(token)?.let(rawBlocks::add)

                token.lowercase(Locale.US).startsWith("<p") -> {
                    parseParagraphContent(matcher.group(7).orEmpty(), ::addUniqueImage, rawBlocks)
                }

                // For a linked image, the href wins when it points at an image file; otherwise the
                // best URL from the img tag is used.
                token.lowercase(Locale.US).startsWith("<a") && token.lowercase(Locale.US).contains("<img") -> {
                    val href = extractAttr(token, "href")
                    val imgTag = Regex("<img\\b[^>]+>", RegexOption.IGNORE_CASE).find(token)?.value.orEmpty()
                    val imgUrl = resolveLinkedOrTagImage(href, imgTag)
                    addUniqueImage(imgUrl, extractAttr(imgTag, "alt"))
                }

                token.lowercase(Locale.US).startsWith("<img") -> {
                    val url = extractBestImageUrlFromImgTag(token)
                    addUniqueImage(url, extractAttr(token, "alt"))
                }
            }
        }

        // Text after the last token is handled like any other gap.
        if (lastEnd < cleaned.length) {
            emitTextOrLinksFromGap(cleaned.substring(lastEnd), rawBlocks)
        }

        // Merging happens only after all blocks exist, because grouping depends on which blocks
        // end up adjacent.
        return coalesceBlocks(rawBlocks)
    }

    /**
     * The figcaption text, if any, captions every image in the figure; otherwise each image uses
     * its own alt. Only the first kind found is used, in this order: linked images, then plain
     * images, then a single iframe.
     */
    private fun parseFigureBlock(
        figureHtml: String,
        addUniqueImage: (String, String) -> Unit,
        out: MutableList<HtmlContentBlock>,
    ) {
        val caption = Regex("<figcaption\\b[^>]*>(.*?)</figcaption>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
            .find(figureHtml)
            ?.groupValues
            ?.getOrNull(1)
            ?.let { stripToPlainText(it) }
            .orEmpty()

        // Group 2 captures only the img attributes, so the code rebuilds a tag from them for
        // extractAttr and the srcset logic.
        val linkedImgRegex = Regex(
            "<a\\b[^>]*href=[\"']([^\"']+)[\"'][^>]*>\\s*<img\\b([^>]+)>\\s*</a>",
            setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL),
        )
        val linkedImgs = linkedImgRegex.findAll(figureHtml).toList()
        if (linkedImgs.isNotEmpty()) {
            linkedImgs.forEach {
                val href = it.groupValues[1]
                val imgTag = "<img ${it.groupValues[2]}>"
                val url = resolveLinkedOrTagImage(href, imgTag)
                addUniqueImage(url, caption.ifBlank { extractAttr(imgTag, "alt") })
            }
            return
        }

        val imgMatches = Regex("<img\\b[^>]+>", RegexOption.IGNORE_CASE).findAll(figureHtml).toList()
        if (imgMatches.isNotEmpty()) {
            imgMatches.forEach {
                val url = extractBestImageUrlFromImgTag(it.value)
                addUniqueImage(url, caption.ifBlank { extractAttr(it.value, "alt") })
            }
            return
        }

        val iframeHtml = Regex("<iframe\\b[^>]*>.*?</iframe>|<iframe\\b[^>]*/>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
            .find(figureHtml)
            ?.value
            .orEmpty()
        if (iframeHtml.isNotBlank()) parseIframe(iframeHtml)?.let(out::add)
    }

    /**
     * Iframes, then linked images, then plain images are emitted in that order, and each is cut
     * out of remaining. Later passes and the leftover text therefore never see them again. replace
     * removes every identical copy of that markup.
     */
    private fun parseParagraphContent(
        innerHtml: String,
        addUniqueImage: (String, String) -> Unit,
        out: MutableList<HtmlContentBlock>,
    ) {
        val iframeRegex = Regex("<iframe\\b[^>]*>.*?</iframe>|<iframe\\b[^>]*/>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
        var remaining = innerHtml

        iframeRegex.findAll(innerHtml).forEach {
            parseIframe(it.value)?.let(out::add)
            remaining = remaining.replace(it.value, "")
        }

        val linkedImgRegex = Regex(
            "<a\\b[^>]*href=[\"']([^\"']+)[\"'][^>]*>\\s*<img\\b([^>]+)>\\s*</a>",
            setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL),
        )
        linkedImgRegex.findAll(remaining).forEach {
            val href = it.groupValues[1]
            val imgTag = "<img ${it.groupValues[2]}>"
            addUniqueImage(resolveLinkedOrTagImage(href, imgTag), extractAttr(imgTag, "alt"))
            remaining = remaining.replace(it.value, "")
        }

        val imgRegex = Regex("<img\\b[^>]+>", RegexOption.IGNORE_CASE)
        imgRegex.findAll(remaining).forEach {
            val url = extractBestImageUrlFromImgTag(it.value)
            addUniqueImage(url, extractAttr(it.value, "alt"))
            remaining = remaining.replace(it.value, "")
        }

        val cleanRemaining = remaining.trim()
        if (cleanRemaining.isBlank()) return

        // A paragraph made of anchors plus at most 4 other characters is treated as a link row.
        // For example, "<a …>IG</a> · <a …>YT</a>" leaves just "·", which has length 1.
        val anchors = extractAnchors(cleanRemaining)
        val nonAnchorText = stripToPlainText(
            cleanRemaining.replace(Regex("<a\\b[^>]*>.*?</a>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)), ""),
        )

        if (anchors.isNotEmpty() && nonAnchorText.length <= 4) {
            if (anchors.all { isSocialAnchor(it.first, it.second) }) {
                out.add(HtmlContentBlock.SocialBarBlock(anchors.map { toSocialAction(it.first, it.second) }))
                return
            }

            // A single internal link with a call-to-action label becomes a callout. Guillemets and
            // spaces are trimmed, so "«Leer: Misa»" becomes "Leer: Misa". If normalizeUrl returns
            // blank, the paragraph falls through to a plain Paragraph.
            if (anchors.size == 1 && isInternalCalloutLabel(anchors.first().second, anchors.first().first)) {
                val normalized = CatedralLinkManager.normalizeUrl(anchors.first().first)
                if (normalized.isNotBlank()) {
                    out.add(
                        HtmlContentBlock.InternalCalloutLink(
                            label = anchors.first().second.trim('\u00AB', '\u00BB', ' '),
                            url = normalized,
                        ),
                    )
                    return
                }
            }
        }

        // The Paragraph keeps its raw HTML, not plain text, so buildClickableAnnotatedText can
        // later turn its anchors into links. It is emitted only when visible text remains.
        if (stripToPlainText(cleanRemaining).isNotBlank()) {
            out.add(HtmlContentBlock.Paragraph(cleanRemaining))
        }
    }

    /**
     * This works like the paragraph path, but without the image, iframe and callout handling. The
     * untrimmed gap HTML becomes a Paragraph unless every anchor is social and at most 4 other
     * characters remain.
     */
    private fun emitTextOrLinksFromGap(gapHtml: String, out: MutableList<HtmlContentBlock>) {
        val text = stripToPlainText(gapHtml)
        if (text.isBlank()) return

        val anchors = extractAnchors(gapHtml)
        if (anchors.isNotEmpty()) {
            val nonAnchorText = stripToPlainText(
                gapHtml.replace(Regex("<a\\b[^>]*>.*?</a>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)), ""),
            )
            if (anchors.all { isSocialAnchor(it.first, it.second) } && nonAnchorText.length <= 4) {
                out.add(HtmlContentBlock.SocialBarBlock(anchors.map { toSocialAction(it.first, it.second) }))
                return
            }
        }

        out.add(HtmlContentBlock.Paragraph(gapHtml))
    }

    /**
     * Anchors are deduplicated by normalized URL, with the first label winning. Blank normalized
     * URLs are skipped.
     */
    private fun extractSocialLinks(containerHtml: String): List<SocialActionItem> {
        val anchors = extractAnchors(containerHtml)
        val seen = mutableSetOf<String>()
        val items = mutableListOf<SocialActionItem>()
        anchors.forEach { (href, label) ->
            val normalized = CatedralLinkManager.normalizeUrl(href)
            if (normalized.isNotBlank() && seen.add(normalized)) {
                items.add(toSocialAction(normalized, label))
            }
        }
        return items
    }

    /**
     * Returns (href, label) pairs in document order and skips anchors without an href. An
     * icon-only anchor takes its label from the first fa- class, so "fab fa-instagram" gives
     * "instagram".
     */
    private fun extractAnchors(html: String): List<Pair<String, String>> {
        val results = mutableListOf<Pair<String, String>>()
        val regex = Pattern.compile("<a\\b([^>]*)>(.*?)</a>", Pattern.CASE_INSENSITIVE or Pattern.DOTALL)
        val m = regex.matcher(html)
        while (m.find()) {
            val attrs = m.group(1).orEmpty()
            val inner = m.group(2).orEmpty()
            val href = extractAttr("<a $attrs>", "href")
            if (href.isBlank()) continue

            var label = stripToPlainText(inner)
            if (label.isBlank()) {
                label = Regex("fa-([a-z0-9-]+)", RegexOption.IGNORE_CASE).find("$attrs $inner")?.groupValues?.getOrNull(1).orEmpty()
            }
            results.add(href to label)
        }
        return results
    }

    /**
     * This is a substring test on the normalized, lowercased URL, so a listed domain anywhere in
     * the URL counts. Failing that, a bare label such as an fa- icon name or "link" makes the
     * anchor social.
     */
    private fun isSocialAnchor(href: String, label: String): Boolean {
        val normalized = CatedralLinkManager.normalizeUrl(href).lowercase(Locale.US)
        val normalizedLabel = label.lowercase(Locale.US)

        val domainMatch = listOf(
            "facebook.com", "fb.com", "instagram.com", "youtube.com", "youtu.be",
            "tiktok.com", "open.spotify.com", "spotify.com", "twitter.com", "x.com",
            "soundcloud.com", "bandcamp.com", "wa.me", "whatsapp.com"
        ).any { normalized.contains(it) }
        if (domainMatch) return true

        val mappedLabels = setOf(
            "facebook", "instagram", "youtube", "tiktok", "spotify", "x", "twitter",
            "soundcloud", "bandcamp", "whatsapp", "link"
        )
        return normalizedLabel in mappedLabels
    }

    /**
     * The URL must be internal before the label is checked. The label then only needs to contain
     * one of the listed lowercase phrases.
     */
    private fun isInternalCalloutLabel(label: String, href: String): Boolean {
        val normalized = label.lowercase(Locale.US)
        if (!CatedralLinkManager.isInternalUrl(href)) return false
        return normalized.contains("leer:") ||
            normalized.contains("ver evento") ||
            normalized.contains("dale play") ||
            normalized.contains("ver galería")
    }

    private fun toSocialAction(href: String, rawLabel: String): SocialActionItem {
        val normalizedUrl = CatedralLinkManager.normalizeUrl(href)
        val lowerUrl = normalizedUrl.lowercase(Locale.US)

        // The first matching branch wins. Anything not listed maps to WEB, which isSocialAnchor
        // does not accept by itself, though a social label can still route such a link here.
        val platform = when {
            lowerUrl.contains("facebook.com") || lowerUrl.contains("fb.com") -> SocialPlatform.FACEBOOK
            lowerUrl.contains("instagram.com") -> SocialPlatform.INSTAGRAM
            lowerUrl.contains("youtube.com") || lowerUrl.contains("youtu.be") -> SocialPlatform.YOUTUBE
            lowerUrl.contains("tiktok.com") -> SocialPlatform.TIKTOK
            lowerUrl.contains("spotify.com") -> SocialPlatform.SPOTIFY
            lowerUrl.contains("x.com") || lowerUrl.contains("twitter.com") -> SocialPlatform.TWITTER
            lowerUrl.contains("soundcloud.com") -> SocialPlatform.SOUNDCLOUD
            lowerUrl.contains("bandcamp.com") -> SocialPlatform.BANDCAMP
            lowerUrl.contains("wa.me") || lowerUrl.contains("whatsapp.com") -> SocialPlatform.WHATSAPP
            else -> SocialPlatform.WEB
        }

        // A generic "Link" or blank label is replaced by the platform's own label.
        val cleanLabel = if (rawLabel.equals("Link", ignoreCase = true) || rawLabel.isBlank()) {
            platform.label
        } else {
            rawLabel
        }

        return SocialActionItem(platform = platform, label = cleanLabel, url = normalizedUrl)
    }

    /**
     * Only Spotify embeds, YouTube or youtube-nocookie embed URLs, and Facebook video plugins
     * produce a block; any other src returns null.
     */
    private fun parseIframe(iframeHtml: String): HtmlContentBlock.EmbedMediaBlock? {
        val src = MediaUrlUtils.normalizeMediaUrl(extractAttr(iframeHtml, "src"))
        if (src.isBlank()) return null

        val srcLower = src.lowercase(Locale.US)
        return when {
            srcLower.contains("open.spotify.com") -> {
                // Removing /embed/ gives the public page, for example
                // open.spotify.com/embed/track/abc becomes open.spotify.com/track/abc.
                val publicUrl = src.replace("/embed/", "/")
                HtmlContentBlock.EmbedMediaBlock(
                    platform = SocialPlatform.SPOTIFY,
                    title = "Escuchar en Spotify",
                    subtitle = "Abrir pista, álbum o playlist",
                    openUrl = publicUrl,
                )
            }

            srcLower.contains("youtube.com/embed/") || srcLower.contains("youtube-nocookie.com/embed/") -> {
                // For …/embed/abc?rel=0 the id is "abc", which gives watch?v=abc and a hqdefault
                // thumbnail. An empty id keeps src and leaves the thumbnail blank.
                val videoId = src.substringAfter("/embed/").substringBefore("?").substringBefore("/")
                val watchUrl = if (videoId.isNotBlank()) "https://www.youtube.com/watch?v=$videoId" else src
                val thumb = if (videoId.isNotBlank()) "https://img.youtube.com/vi/$videoId/hqdefault.jpg" else ""
                HtmlContentBlock.EmbedMediaBlock(
                    platform = SocialPlatform.YOUTUBE,
                    title = "Ver video en YouTube",
                    subtitle = "Reproducir contenido multimedia",
                    openUrl = watchUrl,
                    thumbnailUrl = thumb,
                )
            }

            srcLower.contains("facebook.com/plugins/video.php") -> {
                // The wrapped post URL comes from the href query parameter; if parsing fails or it
                // is blank, src is opened instead.
                val href = runCatching { Uri.parse(src).getQueryParameter("href") }.getOrNull()
                HtmlContentBlock.EmbedMediaBlock(
                    platform = SocialPlatform.FACEBOOK,
                    title = "Ver video en Facebook",
                    subtitle = "Abrir publicación multimedia",
                    openUrl = if (!href.isNullOrBlank()) href else src,
                )
            }

            else -> null
        }
    }

    /**
     * The extension test ignores case and any query string, so ".../foto.JPG?w=1" counts as an
     * image. A link to a post page falls back to the img tag's own URL.
     */
    private fun resolveLinkedOrTagImage(href: String, imgTag: String): String {
        val normalizedHref = MediaUrlUtils.normalizeMediaUrl(href)
        val lowerHref = normalizedHref.lowercase(Locale.US)
        val isImageHref = lowerHref.substringBefore('?').endsWith(".jpg") ||
            lowerHref.substringBefore('?').endsWith(".jpeg") ||
            lowerHref.substringBefore('?').endsWith(".png") ||
            lowerHref.substringBefore('?').endsWith(".webp")
        return if (isImageHref) normalizedHref else extractBestImageUrlFromImgTag(imgTag)
    }

    private fun extractBestImageUrlFromImgTag(imgTag: String): String {
        // data-srcset is read before srcset; if it is present, srcset is not consulted.
        val srcset = extractAttr(imgTag, "data-srcset").ifBlank { extractAttr(imgTag, "srcset") }
        if (srcset.isNotBlank()) {
            // Each entry "url 1024w" maps to width 1024. A missing or non-w descriptor such as
            // "2x" maps to 0. Entries not starting with http are dropped. For "a.jpg 300w, b.jpg
            // 1024w" the result is b.jpg, and ties keep the first entry.
            val candidates = srcset.split(",")
                .mapNotNull {
                    val parts = it.trim().split(Regex("\\s+"))
                    val url = MediaUrlUtils.normalizeMediaUrl(parts.firstOrNull().orEmpty())
                    if (!url.startsWith("http")) return@mapNotNull null
                    val width = parts.getOrNull(1)?.removeSuffix("w")?.toIntOrNull() ?: 0
                    width to url
                }
            val best = candidates.maxByOrNull { it.first }?.second
            if (!best.isNullOrBlank()) return best
        }

        // The fallback attributes are tried in this order. The first http, non-svg value wins, and
        // "" is returned when none qualifies.
        val candidates = listOf("data-large_image", "data-src", "data-lazy-src", "src")
        for (attr in candidates) {
            val value = MediaUrlUtils.normalizeMediaUrl(extractAttr(imgTag, attr))
            if (value.startsWith("http") && !value.endsWith(".svg", ignoreCase = true)) return value
        }
        return ""
    }

    /**
     * For example, [Image, Image, Paragraph, Image] becomes [Gallery of 2, Paragraph, Image]. A
     * lone image stays an ImageBlock. A run of social bars becomes one bar with URLs deduplicated,
     * and a run that merges to nothing is dropped.
     */
    private fun coalesceBlocks(raw: List<HtmlContentBlock>): List<HtmlContentBlock> {
        val result = mutableListOf<HtmlContentBlock>()
        var i = 0
        while (i < raw.size) {
            when (val current = raw[i]) {
                is HtmlContentBlock.ImageBlock -> {
                    val group = mutableListOf<LightboxPhoto>()
                    var j = i
                    while (j < raw.size && raw[j] is HtmlContentBlock.ImageBlock) {
                        val b = raw[j] as HtmlContentBlock.ImageBlock
                        group.add(LightboxPhoto(url = b.url, caption = b.caption))
                        j++
                    }
                    if (group.size >= 2) result.add(HtmlContentBlock.GalleryGridBlock(group)) else result.add(current)
                    i = j
                }

                is HtmlContentBlock.SocialBarBlock -> {
                    val merged = mutableListOf<SocialActionItem>()
                    val seen = mutableSetOf<String>()
                    var j = i
                    while (j < raw.size && raw[j] is HtmlContentBlock.SocialBarBlock) {
                        val b = raw[j] as HtmlContentBlock.SocialBarBlock
                        b.links.forEach { if (seen.add(it.url)) merged.add(it) }
                        j++
                    }
                    if (merged.isNotEmpty()) result.add(HtmlContentBlock.SocialBarBlock(merged))
                    i = j
                }

                else -> {
                    result.add(current)
                    i++
                }
            }
        }
        return result
    }

    private fun extractAttr(tag: String, attr: String): String {
        // The value may be single- or double-quoted, and the \1 backreference requires the same
        // quote to close it. The first match is entity-decoded by HtmlCompat and trimmed.
        val p = Pattern.compile("\\b$attr\\s*=\\s*([\"'])(.*?)\\1", Pattern.CASE_INSENSITIVE or Pattern.DOTALL)
        val m = p.matcher(tag)
        if (m.find()) {
            val raw = m.group(2).orEmpty()
            return HtmlCompat.fromHtml(raw, HtmlCompat.FROM_HTML_MODE_COMPACT).toString().trim()
        }
        return ""
    }

    /**
     * After HtmlCompat conversion, non-breaking spaces become spaces, runs of horizontal
     * whitespace collapse to one space, and three or more newlines shrink to a single blank line.
     */
    fun stripToPlainText(html: String): String {
        if (html.isBlank()) return ""
        var text = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_COMPACT).toString()
        text = text.replace('\u00A0', ' ')
        text = text.replace(Regex("[ \\t\\x0B\\f\\r]+"), " ")
        text = text.replace(Regex("\\n{3,}"), "\n\n")
        return text.trim()
    }

    /**
     * Each anchor with visible text and a normalizable href becomes a clickable span whose tag is
     * the normalized URL. Its click passes that same URL to onOpenLink. Other anchors keep only
     * their text, and the text between anchors is flattened.
     */
    fun buildClickableAnnotatedText(
        htmlSnippet: String,
        onOpenLink: (String) -> Unit,
    ): AnnotatedString {
        // <br> tags stay for HtmlCompat, which turns each into a line break; a raw newline would
        // be folded into a space.
        val anchorRegex = Pattern.compile("<a\\b([^>]*)>(.*?)</a>", Pattern.CASE_INSENSITIVE or Pattern.DOTALL)
        val m = anchorRegex.matcher(htmlSnippet)

        val builder = AnnotatedString.Builder()
        var last = 0
        while (m.find()) {
            builder.append(stripInlineFormatting(htmlSnippet.substring(last, m.start())))

            val attrs = m.group(1).orEmpty()
            val href = extractAttr("<a $attrs>", "href")
            val linkText = stripToPlainText(m.group(2).orEmpty())
            val normalized = CatedralLinkManager.normalizeUrl(href)

            if (linkText.isNotBlank() && normalized.isNotBlank()) {
                val link = LinkAnnotation.Clickable(
                    tag = normalized,
                    styles = TextLinkStyles(
                        style = SpanStyle(
                            color = CatedralOrange,
                            fontWeight = FontWeight.SemiBold,
                            textDecoration = TextDecoration.Underline,
                        ),
                    ),
                    linkInteractionListener = { onOpenLink(normalized) },
                )
                builder.withLink(link) { append(linkText) }
            } else {
                builder.append(linkText)
            }
            last = m.end()
        }

        if (last < htmlSnippet.length) builder.append(stripInlineFormatting(htmlSnippet.substring(last)))
        return builder.toAnnotatedString()
    }

    /**
     * Re-adds one leading space when the raw fragment started with whitespace, since the converted
     * text may not keep it. Without this, text such as "</a> y más" would run into the link text.
     */
    private fun stripInlineFormatting(raw: String): String {
        val clean = HtmlCompat.fromHtml(raw, HtmlCompat.FROM_HTML_MODE_COMPACT).toString().replace('\u00A0', ' ')
        return (if (raw.firstOrNull()?.isWhitespace() == true) " $clean" else clean).replace(Regex("[ \\t]+"), " ")
    }
}
