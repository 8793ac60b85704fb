/*
 * Wraps many music track events so they are sent in one serialized request.
 */
package com.jaldeza.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class MusicTrackBatchRequest(
    val events: List<MusicTrackEventRequest>
)
