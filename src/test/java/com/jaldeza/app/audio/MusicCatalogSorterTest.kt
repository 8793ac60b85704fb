/*
 * Checks MusicCatalogSorter's ordering of tracks and stations, including Spanish collation,
 * ignored leading punctuation, blank titles last and tie-breaking by artist then station id.
 */
package com.jaldeza.app.audio

import com.jaldeza.app.data.remote.dto.StationDto
import com.jaldeza.app.data.remote.dto.TrackDto
import org.junit.Assert.assertEquals
import org.junit.Test

class MusicCatalogSorterTest {
    @Test
    fun catalogueFollowsSpanishOrderIgnoringLeadingMarksWithBlanksLast() {
        // Expected: ¿ and « are skipped, "árbol" comes before "Árbol", Ñ follows N, and the blank
        // title goes last.
        val titles = listOf("«Zapata»", "Árbol", "", "bella", "¿Adónde vas?", "árbol", "Ñandú", "Nube")
        val tracks = titles.mapIndexed { i, title -> TrackDto(title = title, audioUrl = "u$i") }
        assertEquals(
            listOf("¿Adónde vas?", "árbol", "Árbol", "bella", "Nube", "Ñandú", "«Zapata»", ""),
            MusicCatalogSorter.sortTracks(tracks).map { it.title }
        )

        // Same title: artist (or the station's title when blank), then station id.
        val ties = listOf(TrackDto(title = "Son", stationId = 2, stationTitle = "Coro"), TrackDto(title = "Son", artist = "Banda", stationId = 3), TrackDto(title = "Son", stationId = 1, stationTitle = "Coro"))
        // Station 3's artist "Banda" sorts before "Coro", the station title used by stations 1 and
        // 2, which then fall back to id order.
        assertEquals(listOf(3, 1, 2), MusicCatalogSorter.sortTracks(ties).map { it.stationId })

        val stations = MusicCatalogSorter.sortStations(
            listOf(StationDto(id = 2, title = "Óscar", tracks = listOf(TrackDto(title = "B"), TrackDto(title = "A"))), StationDto(id = 1, title = "ana"))
        )
        assertEquals(listOf("ana", "Óscar"), stations.map { it.title })
        // Sorting stations also sorts each station's own tracks.
        assertEquals(listOf("A", "B"), stations[1].tracks.map { it.title })
    }
}
