/*
 * Orders stations and their tracks with Spanish (es-ES) collation. Titles are first normalized by
 * trimming whitespace and stripping leading quotes, brackets and inverted punctuation. Strings are
 * compared at primary strength, with tertiary strength and then plain code-point order as
 * tie-breaks. Blank or null titles go last. Collators are kept per thread because Collator
 * instances are not thread-safe.
 */
package com.jaldeza.app.audio

import com.jaldeza.app.data.remote.dto.StationDto
import com.jaldeza.app.data.remote.dto.TrackDto
import java.text.Collator
import java.util.Locale

/**
 * Ordenación con Collator en es-ES: PRIMARY para la comparación principal
 * y TERTIARY como desempate.
 */
object MusicCatalogSorter {
    /**
     * These are removed only from the start of a title, so "¿Quién?" becomes "Quién?".
     */
    private val leadingTrimChars =
        charArrayOf(' ', '\t', '\n', '\r', '"', '\'', '«', '»', '¿', '¡', '(', '[', '{', '“', '”', '‘', '’')

    private val primaryCollator =
        object : ThreadLocal<Collator>() {
            override fun initialValue(): Collator =
                Collator.getInstance(Locale.Builder().setLanguage("es").setRegion("ES").build()).apply {
                    // At PRIMARY, "canción" and "Cancion" compare equal. The tertiary collator
                    // below then tells them apart by accent and case.
                    strength = Collator.PRIMARY
                    decomposition = Collator.CANONICAL_DECOMPOSITION
                }
        }

    private val tertiaryCollator =
        object : ThreadLocal<Collator>() {
            override fun initialValue(): Collator =
                Collator.getInstance(Locale.Builder().setLanguage("es").setRegion("ES").build()).apply {
                    strength = Collator.TERTIARY
                    decomposition = Collator.CANONICAL_DECOMPOSITION
                }
        }

    fun normalizeForSort(raw: String?): String {
        val t = raw.orEmpty().trim()
        if (t.isEmpty()) return ""
        // The second trim removes spaces left after the stripped marks: "« Hola" gives "Hola".
        return t.trimStart(*leadingTrimChars).trim()
    }

    fun compareSpanish(a: String?, b: String?): Int {
        val na = normalizeForSort(a)
        val nb = normalizeForSort(b)
        if (na == nb) return 0
        // Empty titles sort after non-empty ones. For example, compareSpanish(null, "A") returns
        // 1.
        if (na.isEmpty()) return 1
        if (nb.isEmpty()) return -1
        val pCmp = primaryCollator.get()?.compare(na, nb) ?: na.compareTo(nb, ignoreCase = true)
        if (pCmp != 0) return pCmp
        val tCmp = tertiaryCollator.get()?.compare(na, nb) ?: na.compareTo(nb)
        if (tCmp != 0) return tCmp
        // This final ordinal comparison decides when both collators report equality but the
        // strings differ, keeping the order stable for distinct titles.
        return na.compareTo(nb)
    }

    fun sortTracks(tracks: List<TrackDto>): List<TrackDto> {
        // Lists of zero or one element are returned as the same instance, unsorted.
        if (tracks.size <= 1) return tracks
        return tracks.sortedWith { a, b ->
            val c0 = compareSpanish(a.title, b.title)
            if (c0 != 0) return@sortedWith c0
            // A blank artist falls back to the station title, so tracks with equal titles are then
            // ordered by that name.
            val c1 =
                compareSpanish(a.artist.takeIf { !it.isNullOrBlank() } ?: a.stationTitle, b.artist.takeIf { !it.isNullOrBlank() } ?: b.stationTitle)
            if (c1 != 0) return@sortedWith c1
            // The last tie-breaks are station id, then trackKey, or audioUrl when the key is
            // blank.
            val sid = a.stationId.compareTo(b.stationId)
            if (sid != 0) return@sortedWith sid
            (a.trackKey.takeIf { !it.isNullOrBlank() } ?: a.audioUrl)
                .compareTo(b.trackKey.takeIf { !it.isNullOrBlank() } ?: b.audioUrl)
        }
    }

    /** Ordena las pistas de cada estación y luego las estaciones por título. */
    fun sortStations(stations: List<StationDto>): List<StationDto> {
        if (stations.isEmpty()) return stations
        // Stations are copied with sorted track lists, and stations with at most one track are
        // reused unchanged.
        val copy =
            stations.map { s ->
                if (s.tracks.size <= 1) s else s.copy(tracks = sortTracks(s.tracks))
            }
        return copy.sortedWith { a, b ->
            val c0 = compareSpanish(a.title, b.title)
            if (c0 != 0) return@sortedWith c0
            // Stations with equal titles are ordered by ascending id.
            a.id.compareTo(b.id)
        }
    }
}
