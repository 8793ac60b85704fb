/*
 * Builds the serialized logout body that identifies the device.
 */
package com.jaldeza.app.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LogoutRequest(
    @SerialName("device_uuid") val deviceUuid: String = ""
)
