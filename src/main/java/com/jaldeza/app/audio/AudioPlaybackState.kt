/*
 * Holds an immutable snapshot of player state. The defaults describe a player with nothing loaded:
 * not playing, an empty queue and index -1. The getters below read from currentTrack and return
 * empty strings when it is null, so callers need no null checks.
 */
package com.jaldeza.app.audio

data class AudioPlaybackState(
    val isPlaying: Boolean = false,
    val isBuffering: Boolean = false,
    val currentTrack: QueueTrack? = null,
    val queue: List<QueueTrack> = emptyList(),
    val activeIndex: Int = -1,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val shuffleEnabled: Boolean = false,
    val repeatMode: RepeatModeUi = RepeatModeUi.OFF,
    val errorMessage: String? = null,
    val hasNext: Boolean = false,
    val hasPrevious: Boolean = false
) {
    /**
     * A track counts only if its audio URL is not blank, so a URL made only of whitespace also
     * gives false.
     */
    val hasActiveTrack: Boolean
        get() = currentTrack != null && currentTrack.audioUrl.isNotBlank()

    val currentTitle: String
        get() = currentTrack?.title.orEmpty()

    val currentArtist: String
        get() = currentTrack?.artist.orEmpty()

    val currentAlbum: String
        get() = currentTrack?.album.orEmpty()

    val currentUrl: String
        get() = currentTrack?.audioUrl.orEmpty()

    val currentCover: String
        get() = currentTrack?.coverUrl.orEmpty()
}
