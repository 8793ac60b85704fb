package com.jaldeza.app.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Built positionally by CatedralRepository.recordHistory.
 */
@Serializable
data class ActivityTrackRequest(
    @SerialName("device_uuid") val deviceUuid: String,
    val section: String,
    @SerialName("item_type") val itemType: String,
    @SerialName("item_id") val itemId: Int,
    @SerialName("item_title") val itemTitle: String,
    @SerialName("session_id") val sessionId: String
)
