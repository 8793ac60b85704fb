/*
 * Serializable paged track list; absent fields decode as an empty list and default pagination.
 */
package com.jaldeza.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class AllTracksResponseDto(
    val tracks: List<TrackDto> = emptyList(),
    val pagination: PaginationDto = PaginationDto()
)
