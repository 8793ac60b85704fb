/*
 * Acknowledgement of one notification by id and status, serialized with snake_case keys;
 * errorMessage is optional on decode.
 */
package com.jaldeza.app.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NotificationAckEventDto(
    @SerialName("notification_id")
    val notificationId: Int,
    val status: String,
    @SerialName("error_message")
    val errorMessage: String = ""
)
