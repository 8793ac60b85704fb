/*
 * Converts playback queue tracks to and from Media3 media items, keeping every track field in the
 * metadata extras bundle under fixed keys. toMediaItem writes that bundle and also fills the
 * standard title, artist, album and artwork fields. fromMediaItem reads the bundle first and falls
 * back to the standard metadata, the media id or the item URI when a value is missing.
 */
package com.jaldeza.app.audio

import android.net.Uri
import android.os.Bundle
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata

/**
 * Representación serializable de cada pista que vive en la cola de reproducción.
 *
 * Se incrusta en [MediaMetadata.extras] del [MediaItem].
 */
data class QueueTrack(
    val trackKey: String,
    val stationId: Int,
    val number: Int,
    val title: String,
    val artist: String,
    val album: String,
    val audioUrl: String,
    val coverUrl: String,
    val durationLabel: String = "",
) {
    /**
     * The normalized URL is used both as the item URI and as the stored audio extra, so a round
     * trip through fromMediaItem returns the normalized URL, not the raw one.
     */
    fun toMediaItem(): MediaItem {
        val cleanUrl = normalizeAudioUrl(audioUrl)
        val extras = Bundle().apply {
            putString(EXTRA_TRACK_KEY, trackKey)
            putInt(EXTRA_STATION_ID, stationId)
            putInt(EXTRA_TRACK_NUMBER, number)
            putString(EXTRA_AUDIO_URL, cleanUrl)
            putString(EXTRA_COVER_URL, coverUrl)
            putString(EXTRA_ALBUM_NAME, album)
            putString(EXTRA_ARTIST_NAME, artist)
            putString(EXTRA_DURATION_LABEL, durationLabel)
        }
        // A blank artist shows a fixed default name; a blank album shows the raw artist, so both
        // blank gives a blank album title.
        val metadata = MediaMetadata.Builder()
            .setTitle(title)
            .setArtist(artist.ifBlank { "Catedral Musical" })
            .setAlbumTitle(album.ifBlank { artist })
            .setExtras(extras)
            .apply {
                // runCatching means a cover URL that fails to parse leaves the artwork unset
                // instead of throwing.
                if (coverUrl.isNotBlank()) {
                    runCatching { Uri.parse(coverUrl) }.getOrNull()?.let { setArtworkUri(it) }
                }
            }
            .build()

        return MediaItem.Builder()
            .setMediaId(trackKey)
            .setUri(cleanUrl)
            .setMediaMetadata(metadata)
            .build()
    }

    /**
     * These keys are shared by both conversions; renaming one stops items built under the old key
     * from being read back.
     */
    companion object {
        private const val EXTRA_TRACK_KEY     = "cm_track_key"
        private const val EXTRA_STATION_ID    = "cm_station_id"
        private const val EXTRA_TRACK_NUMBER  = "cm_track_number"
        private const val EXTRA_AUDIO_URL     = "cm_audio_url"
        private const val EXTRA_COVER_URL     = "cm_cover_url"
        private const val EXTRA_ALBUM_NAME    = "cm_album_name"
        private const val EXTRA_ARTIST_NAME   = "cm_artist_name"
        private const val EXTRA_DURATION_LABEL = "cm_duration_label"

        /**
         * Example: with no extras, a blank media id and fallbackIndex 2, the track gets key
         * "<audioUrl hash>_2", number 3 and title "Pista 3".
         */
        fun fromMediaItem(item: MediaItem, fallbackIndex: Int = 0): QueueTrack {
            val meta   = item.mediaMetadata
            val extras = meta.extras
            // La clave de respaldo se deriva de la URL de audio ya resuelta
            val audioUrl = extras?.getString(EXTRA_AUDIO_URL) ?: item.localConfiguration?.uri?.toString().orEmpty()
            // Bundle.getInt returns 0 for an absent key, so the index-based number fallback
            // applies only when the extras bundle itself is null.
            return QueueTrack(
                trackKey      = extras?.getString(EXTRA_TRACK_KEY) ?: item.mediaId.ifBlank { "${audioUrl.hashCode()}_$fallbackIndex" },
                stationId     = extras?.getInt(EXTRA_STATION_ID) ?: 0,
                number        = extras?.getInt(EXTRA_TRACK_NUMBER) ?: (fallbackIndex + 1),
                title         = meta.title?.toString()?.ifBlank { "Pista ${fallbackIndex + 1}" } ?: "Pista ${fallbackIndex + 1}",
                artist        = extras?.getString(EXTRA_ARTIST_NAME) ?: meta.artist?.toString().orEmpty(),
                album         = extras?.getString(EXTRA_ALBUM_NAME)  ?: meta.albumTitle?.toString().orEmpty(),
                audioUrl      = audioUrl,
                coverUrl      = extras?.getString(EXTRA_COVER_URL)   ?: meta.artworkUri?.toString().orEmpty(),
                durationLabel = extras?.getString(EXTRA_DURATION_LABEL).orEmpty(),
            )
        }
    }
}
