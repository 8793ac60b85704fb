/*
 * Maps remote station and track DTOs to QueueTrack entries, filling every blank field from
 * fallbacks. A station's title supplies a default artist and album, and its image supplies a
 * default cover. Each track's position supplies missing numbers and titles. Audio URLs are
 * normalized for scheme and spaces.
 */
package com.jaldeza.app.audio

import com.jaldeza.app.data.remote.dto.StationDto
import com.jaldeza.app.data.remote.dto.TrackDto

fun normalizeAudioUrl(rawUrl: String): String {
    var value = rawUrl.trim()
    if (value.isBlank()) return ""
    if (value.startsWith("//")) value = "https:$value"
    // Only URLs starting with this one host are upgraded to https, matched case-insensitively.
    // Other http URLs are left as they are.
    if (value.startsWith("http://music-app.example", ignoreCase = true)) {
        value = "https://${value.removePrefix("http://").removePrefix("HTTP://")}"
    }
    // Only spaces are percent-encoded, and other characters pass through unchanged.
    return value.replace(" ", "%20")
}

fun StationDto.toQueueTracks(): List<QueueTrack> {
    // The title is split at its first en dash or hyphen: "Artista – Álbum" gives artist "Artista"
    // and album "Álbum". With no separator, both fall back to the full title.
    val defaultArtist = title.split("–", "-", limit = 2).firstOrNull()?.trim().orEmpty().ifBlank { title }
    val defaultAlbum = title.split("–", "-", limit = 2).getOrNull(1)?.trim().orEmpty().ifBlank { title }
    // Tracks with blank URLs are dropped before indexing, so fallback positions count only the
    // kept tracks.
    return tracks
        .filter { it.audioUrl.isNotBlank() }
        .mapIndexed { index, track -> track.toQueueTrack(id, defaultArtist, defaultAlbum, image, index) }
}

fun TrackDto.toQueueTrack(
    stationId: Int = 0,
    fallbackArtist: String = "",
    fallbackAlbum: String = "",
    fallbackCover: String = "",
    fallbackIndex: Int = 0,
): QueueTrack {
    // A positive station id passed in overrides the track's own id.
    val resolvedStationId = if (stationId > 0) stationId else this.stationId
    val cleanUrl = normalizeAudioUrl(audioUrl)
    // A blank key is generated from the station id, the URL hash and the track number.
    val resolvedKey = trackKey.ifBlank { "track_${resolvedStationId}_${cleanUrl.hashCode()}_${number}" }
    val resolvedArtist = artist.ifBlank { fallbackArtist.ifBlank { stationTitle } }
    val resolvedAlbum = album.ifBlank { fallbackAlbum.ifBlank { stationTitle } }
    // A number of zero or less becomes the 1-based position. A blank title falls back to the
    // album, then to "Pista N".
    return QueueTrack(
        trackKey = resolvedKey,
        stationId = resolvedStationId,
        number = if (number > 0) number else fallbackIndex + 1,
        title = title.ifBlank { resolvedAlbum.ifBlank { "Pista ${fallbackIndex + 1}" } },
        artist = resolvedArtist,
        album = resolvedAlbum,
        audioUrl = cleanUrl,
        coverUrl = cover.ifBlank { fallbackCover },
        durationLabel = duration,
    )
}
