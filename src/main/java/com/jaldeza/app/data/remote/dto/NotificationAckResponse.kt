/*
 * Serializable reply in which a missing acknowledged field decodes as zero and a missing
 * notification_ids field decodes as an empty list.
 */
package com.jaldeza.app.data.remote.dto

import kotlinx.serialization.SerialName

@kotlinx.serialization.Serializable
data class NotificationAckResponse(
    val acknowledged: Int = 0,
    @SerialName("notification_ids") val notificationIds: List<Int> = emptyList(),
)
