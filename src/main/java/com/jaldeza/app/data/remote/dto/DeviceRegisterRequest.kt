/*
 * Request payload for device registration, serialized with kotlinx.serialization under snake_case
 * keys set by @SerialName.
 */
package com.jaldeza.app.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Callers must supply only the UUID, model, OS and app versions; the other fields have defaults,
 * and platform and action keep their property names as keys.
 */
@Serializable
data class DeviceRegisterRequest(
    @SerialName("device_uuid") val deviceUuid: String,
    @SerialName("device_model") val deviceModel: String,
    @SerialName("device_manufacturer") val deviceManufacturer: String = "",
    @SerialName("os_version") val osVersion: String,
    @SerialName("app_version") val appVersion: String,
    val platform: String = "android",
    val action: String = "register",
    @SerialName("explicit_guest") val explicitGuest: Boolean = false,
)
