/*
 * Holds one track as decoded from the API's JSON.
 */
package com.jaldeza.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a missing key decodes as zero or an empty string.
 */
@Serializable
data class TrackDto(
    val trackKey: String = "",
    val stationId: Int = 0,
    val stationTitle: String = "",
    val number: Int = 0,
    val title: String = "",
    val artist: String = "",
    val album: String = "",
    val audioUrl: String = "",
    val cover: String = "",
    val duration: String = ""
)
