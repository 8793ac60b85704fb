/*
 * Serializable pairing of a user and tokens; neither has a default, so decoding requires both.
 */
package com.jaldeza.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class AuthResponseDto(
    val user: UserDto,
    val tokens: TokensDto
)
