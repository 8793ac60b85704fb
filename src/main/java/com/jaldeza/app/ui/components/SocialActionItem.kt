/*
 * Pairs a social platform with its display label and link.
 */
package com.jaldeza.app.ui.components

data class SocialActionItem(
    val platform: SocialPlatform,
    val label: String,
    val url: String,
)
