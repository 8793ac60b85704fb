package com.jaldeza.app.ui.components

/** A photo shown in the lightbox, with an optional caption. */
data class LightboxPhoto(
    val url: String,
    val caption: String = "",
)
