/*
 * Serializable request body that carries a device identifier, encoded as device_uuid, plus a list
 * of acknowledgement events.
 */
package com.jaldeza.app.data.remote.dto

import kotlinx.serialization.SerialName

@kotlinx.serialization.Serializable
data class NotificationAckRequest(
    @SerialName("device_uuid") val deviceUuid: String,
    val events: List<NotificationAckEventDto>,
)
