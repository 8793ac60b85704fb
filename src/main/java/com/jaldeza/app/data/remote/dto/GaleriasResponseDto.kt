/*
 * Deserializes one page of album summaries with its pagination; missing keys take the defaults
 * instead of failing.
 */
package com.jaldeza.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class GaleriasResponseDto(
    val albums: List<PostSummaryDto> = emptyList(),
    val pagination: PaginationDto = PaginationDto()
)
