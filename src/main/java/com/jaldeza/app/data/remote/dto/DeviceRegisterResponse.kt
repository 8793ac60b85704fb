/*
 * Models the device registration reply, decoded by kotlinx.serialization with snake_case JSON keys
 * mapped to properties.
 */
package com.jaldeza.app.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys missing from the JSON still decode.
 */
@Serializable
data class DeviceRegisterResponse(
    val registered: Boolean = false,
    @SerialName("device_id") val deviceId: Int = 0,
    @SerialName("user_id") val userId: Int = 0,
    val status: String = "active",
    @SerialName("server_time") val serverTime: String = ""
)
