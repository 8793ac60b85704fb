package com.jaldeza.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * WordPress REST error body, e.g. {"code": "...", "message": "...", "data": {...}}.
 */
@Serializable
data class WpErrorResponseDto(
    val code: String = "",
    val message: String = ""
)
