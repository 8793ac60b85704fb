package com.jaldeza.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Nothing reads the reply's fields; any JSON object decodes.
 */
@Serializable
class ToggleFavoriteResponseDto
