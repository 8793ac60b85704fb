package com.jaldeza.app.ui.components

/**
 * A typed block of parsed HTML content.
 */
sealed interface HtmlContentBlock {

    /** A heading with its level and plain text. */
    data class Heading(val level: Int, val text: String) : HtmlContentBlock

    /** A paragraph; inline HTML markup is kept as is for the inline renderer. */
    data class Paragraph(val htmlSnippet: String) : HtmlContentBlock

    /** A blockquote's body. */
    data class Quote(val text: String) : HtmlContentBlock

    /** A single image with an optional caption. */
    data class ImageBlock(val url: String, val caption: String = "") : HtmlContentBlock

    /** Several photos shown as a grid. */
    data class GalleryGridBlock(val photos: List<LightboxPhoto>) : HtmlContentBlock

    /**
     * An embedded media item from a social platform, pointing at [openUrl].
     */
    data class EmbedMediaBlock(
        val platform: SocialPlatform,
        val title: String,
        val subtitle: String,
        val openUrl: String,
        val thumbnailUrl: String = "",
    ) : HtmlContentBlock

    /** A row of social links. */
    data class SocialBarBlock(
        val links: List<SocialActionItem>,
    ) : HtmlContentBlock

    /**
     * A labelled link shown as a callout.
     */
    data class InternalCalloutLink(val label: String, val url: String) : HtmlContentBlock

    /** Unordered or ordered list. */
    data class ListBlock(val ordered: Boolean, val items: List<String>) : HtmlContentBlock
}
