/*
 * Notification preference flags read from JSON; any flag absent from the payload decodes as true.
 */
package com.jaldeza.app.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NotificationPrefsDto(
    val blog: Boolean = true,
    val eventos: Boolean = true,
    val galerias: Boolean = true,
    @SerialName("musica_nica") val musicaNica: Boolean = true,
)
