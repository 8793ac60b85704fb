/*
 * Holds a decoded single-track reply; if the JSON omits recorded or play_session_id, they default
 * to false and an empty string.
 */
package com.jaldeza.app.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MusicTrackResponse(
    val recorded: Boolean = false,
    @SerialName("play_session_id") val playSessionId: String = ""
)
