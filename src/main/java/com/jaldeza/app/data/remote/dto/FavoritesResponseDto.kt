/*
 * Decodes favorites under an items key; a missing key yields an empty list.
 */
package com.jaldeza.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class FavoritesResponseDto(
    val items: List<FavoriteItemDto> = emptyList(),
)
