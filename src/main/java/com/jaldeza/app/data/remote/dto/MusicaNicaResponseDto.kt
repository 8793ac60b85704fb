/*
 * Decoded response of stations, band news and pagination; any missing key decodes to its empty
 * default.
 */
package com.jaldeza.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class MusicaNicaResponseDto(
    val stations: List<StationDto> = emptyList(),
    val bandNews: List<PostSummaryDto> = emptyList(),
    val pagination: PaginationDto = PaginationDto()
)
