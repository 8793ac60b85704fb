/*
 * Serializable home payload grouping lists of posts, stations and events.
 */
package com.jaldeza.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Each list defaults to empty, so a payload lacking a section still decodes.
 */
@Serializable
data class HomeResponseDto(
    val featured: List<PostSummaryDto>      = emptyList(),
    val musicaNica: List<StationDto>        = emptyList(),
    val galerias: List<PostSummaryDto>      = emptyList(),
    val eventos: List<EventDto>             = emptyList(),
    val blog: List<PostSummaryDto>          = emptyList(),
)
