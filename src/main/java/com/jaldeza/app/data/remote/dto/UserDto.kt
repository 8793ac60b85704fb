package com.jaldeza.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Missing keys decode as zero or empty strings.
 */
@Serializable
data class UserDto(
    val id: Int = 0,
    val name: String = "",
    val email: String = ""
)
