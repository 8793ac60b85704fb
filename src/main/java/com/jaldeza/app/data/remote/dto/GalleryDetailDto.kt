/*
 * Deserializes one gallery and its photo list; each absent JSON key falls back to its declared
 * default rather than raising an error.
 */
package com.jaldeza.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class GalleryDetailDto(
    val id: Int = 0,
    val title: String = "",
    val date: String = "",
    val image: String = "",
    val url: String = "",
    val photos: List<GalleryPhotoDto> = emptyList()
)
