/*
 * Decoded notification feed reply; any missing key falls back to an empty list, zero or empty
 * string.
 */
package com.jaldeza.app.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NotificationFeedResponseDto(
    val items: List<NotificationFeedItemDto> = emptyList(),
    @SerialName("pending_count") val pendingCount: Int = 0,
    @SerialName("server_time") val serverTime: String = "",
)
