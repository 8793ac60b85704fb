/*
 * Holds one station record decoded by kotlinx.serialization, including its nested track list.
 */
package com.jaldeza.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Each property has a default, so JSON missing any key still decodes, using zero, empty or false.
 */
@Serializable
data class StationDto(
    val id: Int = 0,
    val slug: String = "",
    val title: String = "",
    val excerpt: String = "",
    val date: String = "",
    val image: String = "",
    val url: String = "",
    val tracks: List<TrackDto> = emptyList(),
    val hasAudio: Boolean = false,
    val contentHtml: String = ""
)
