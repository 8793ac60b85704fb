/*
 * Cleans up raw media URLs for image loading. normalizeMediaUrl trims input, drops blank and data:
 * URLs, makes relative URLs absolute and upgrades the site's http URLs. canonicalImageKey and
 * resolveImageCandidates both start from that result, stripping the size suffixes matched by the
 * two regexes to build a lookup key or an ordered list of URLs to try.
 */
package com.jaldeza.app.ui.components

import java.util.Locale
import kotlin.text.Regex
import kotlin.text.RegexOption

object MediaUrlUtils {
    /**
     * Group 1 holds the width. In "photo-300x200.jpg" it matches "-300x200" and captures 300.
     */
    private val wpSizeSuffixRegex = Regex("-(\\d+)x(\\d+)(?=\\.(?:jpe?g|png|webp|gif)(?:$|\\?))", RegexOption.IGNORE_CASE)
    private val scaledSuffixRegex = Regex("-scaled(?=\\.(?:jpe?g|png|webp|gif)(?:$|\\?))", RegexOption.IGNORE_CASE)

    fun normalizeMediaUrl(rawUrl: String): String {
        val url = rawUrl.trim()
        if (url.isBlank()) return ""
        if (url.startsWith("data:", ignoreCase = true)) return ""
        return when {
            url.startsWith("//") -> "https:$url"
            url.startsWith("/") -> "https://media-site.example$url"
            url.startsWith("http://media-site.example", ignoreCase = true) ->
                "https://${url.removePrefix("http://")}"
            url.startsWith("http://www.media-site.example", ignoreCase = true) ->
                "https://${url.removePrefix("http://")}"
            else -> url
        }
    }

    fun canonicalImageKey(rawUrl: String): String {
        val normalized = normalizeMediaUrl(rawUrl)
        if (normalized.isBlank()) return ""
        // Cutting the query first lets the regexes' end-of-string lookahead match.
        val noQuery = normalized.substringBefore('?').substringBefore('#')
        val noSize = wpSizeSuffixRegex.replace(noQuery, "")
        val noScaled = scaledSuffixRegex.replace(noSize, "")
        // For example ".../Photo-300x200-scaled.JPG?v=2" becomes ".../photo.jpg", so size variants
        // share one key.
        return noScaled.lowercase(Locale.US)
    }

    fun resolveImageCandidates(rawUrl: String, preferFullRes: Boolean = true): List<String> {
        val normalized = normalizeMediaUrl(rawUrl)
        if (normalized.isBlank()) return emptyList()
        val sizeMatch = wpSizeSuffixRegex.find(normalized)
        // With no size suffix the width is Int.MAX_VALUE, so the 450 check below fails.
        val width = sizeMatch?.groupValues?.getOrNull(1)?.toIntOrNull() ?: Int.MAX_VALUE
        val fullUrl = if (sizeMatch != null) wpSizeSuffixRegex.replace(normalized, "") else normalized
        return when {
            preferFullRes && fullUrl != normalized -> listOf(fullUrl, normalized)
            // For example, "-300x200.jpg" without full-res preference gives [full, sized], while
            // "-1024x768.jpg" gives only the sized URL.
            !preferFullRes && width <= 450 && fullUrl != normalized -> listOf(fullUrl, normalized)
            else -> listOf(normalized)
        }
    }
}
