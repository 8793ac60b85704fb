/*
 * Holds one favorite entry decoded with kotlinx.serialization, mapping snake_case JSON keys onto
 * Kotlin properties.
 */
package com.jaldeza.app.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each field has a default, so a missing JSON key decodes to an empty string or zero instead of
 * failing.
 */
@Serializable
data class FavoriteItemDto(
    @SerialName("item_type") val itemType: String = "",
    @SerialName("item_id") val itemId: Int = 0,
    @SerialName("item_title") val itemTitle: String = "",
    @SerialName("item_image") val itemImage: String = "",
    @SerialName("item_url") val itemUrl: String = "",
)
