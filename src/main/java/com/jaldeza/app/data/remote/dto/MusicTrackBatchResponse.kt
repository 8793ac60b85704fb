/*
 * Holds a decoded batch reply; if the JSON omits processed or play_session_ids, they default to
 * zero and an empty list.
 */
package com.jaldeza.app.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MusicTrackBatchResponse(
    val processed: Int = 0,
    @SerialName("play_session_ids") val playSessionIds: List<String> = emptyList()
)
