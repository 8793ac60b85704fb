/*
 * Carries one playback event for a music track as a kotlinx.serialization payload, with
 * @SerialName mapping each camelCase property to a snake_case JSON key. Only playSessionId,
 * trackKey and trackTitle must be supplied, and completed keeps its property name as its key.
 */
package com.jaldeza.app.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Unset numbers default to 0, strings to "" and eventType to "progress". Under default Json
 * settings, values left at their default are left out of the encoded JSON unless encodeDefaults is
 * enabled.
 */
@Serializable
data class MusicTrackEventRequest(
    @SerialName("play_session_id")
    val playSessionId: String,
    @SerialName("track_key")
    val trackKey: String,
    @SerialName("station_id")
    val stationId: Int = 0,
    @SerialName("track_title")
    val trackTitle: String,
    @SerialName("artist_name")
    val artistName: String = "",
    @SerialName("album_name")
    val albumName: String = "",
    @SerialName("audio_url")
    val audioUrl: String = "",
    @SerialName("device_id")
    val deviceId: String = "",
    @SerialName("duration_sec")
    val durationSec: Int = 0,
    @SerialName("listened_sec")
    val listenedSec: Int = 0,
    @SerialName("position_sec")
    val positionSec: Int = 0,
    @SerialName("event_type")
    val eventType: String = "progress",
    val completed: Boolean = false,
    @SerialName("pause_count")
    val pauseCount: Int = 0,
    @SerialName("resume_count")
    val resumeCount: Int = 0,
    @SerialName("seek_forward_count")
    val seekForwardCount: Int = 0,
    @SerialName("seek_backward_count")
    val seekBackwardCount: Int = 0,
    @SerialName("started_at_ms")
    val startedAtMs: Long = 0
)
