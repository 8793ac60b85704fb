package com.jaldeza.app.data.remote.dto

import kotlinx.serialization.Serializable

// ── Search ──────────────────────────────────────────────

@Serializable
data class SearchResponseDto(
    val musicaNica: List<StationDto> = emptyList(),
    val galerias: List<PostSummaryDto> = emptyList(),
    val eventos: List<EventDto> = emptyList(),
    val blog: List<PostSummaryDto> = emptyList(),
)
