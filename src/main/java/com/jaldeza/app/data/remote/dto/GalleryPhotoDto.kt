/*
 * Serializable photo entry whose url and caption default when absent.
 */
package com.jaldeza.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class GalleryPhotoDto(
    val url: String = "",
    val caption: String = "",
)
