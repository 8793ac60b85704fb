package com.jaldeza.app.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One queued play per playSessionId. The fields must stay in step with MIGRATION_1_2's columns,
 * all NOT NULL.
 */
@Entity(tableName = "pending_music_plays")
data class PendingMusicPlayEntity(
    @PrimaryKey val playSessionId: String,
    val trackKey: String,
    val stationId: Int,
    val trackTitle: String,
    val artistName: String,
    val albumName: String,
    val audioUrl: String,
    val deviceId: String,
    val durationSec: Int,
    val listenedSec: Int,
    val positionSec: Int,
    val lastEvent: String,
    val completed: Boolean,
    val pauseCount: Int,
    val resumeCount: Int,
    val seekForwardCount: Int,
    val seekBackwardCount: Int,
    val startedAtMs: Long,
    val updatedAtMs: Long
)
