/*
 * Adds a home-screen section to a lazy list that previews upcoming events from the home response.
 * A header row sends the "eventos" route to onNavigateSection, and each event row passes that
 * event's id to onOpenEvento when tapped. Each row shows a cropped flyer, the title, and a muted
 * line that joins the formatted date and the venue. The header and all rows share one lazy item,
 * so they are measured and scrolled as a single block.
 */
package com.jaldeza.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jaldeza.app.data.remote.dto.HomeResponseDto
import com.jaldeza.app.data.repository.EventScheduleResolver
import com.jaldeza.app.ui.components.CatedralAsyncImage
import com.jaldeza.app.ui.theme.CatedralMuted
import com.jaldeza.app.ui.theme.CatedralSurface
import com.jaldeza.app.ui.theme.CatedralWhite

/**
 * Being an extension on LazyListScope, it is called inside a LazyColumn content block next to
 * other sections; it keeps no state and only forwards taps to the two callbacks.
 */
internal fun LazyListScope.inicioEventosItem(
    home: HomeResponseDto,
    onOpenEvento: (Int) -> Unit,
    onNavigateSection: (String) -> Unit,
) {
    item {
        SectionHeaderRow(
            title = "Próximos Eventos",
            actionLabel = "Ver eventos",
            onClick = { onNavigateSection("eventos") },
        )
        Spacer(Modifier.height(10.dp))
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Only the first three events are previewed on the home screen.
            home.eventos.take(3).forEach { ev ->
                val dateDisplay = remember(ev.date) {
                    // The cache is tied to the row's position in the loop; because the date is the
                    // key, a different event landing in that slot with another date still gets a
                    // freshly formatted value.
                    EventScheduleResolver.formatDisplayDate(ev.date)
                }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(CatedralSurface)
                        .clickable { onOpenEvento(ev.id) }
                        .padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CatedralAsyncImage(
                        url = ev.flyer,
                        contentDescription = ev.title,
                        modifier = Modifier
                            .size(68.dp)
                            .clip(RoundedCornerShape(8.dp)),
                        contentScale = ContentScale.Crop,
                    )
                    Spacer(Modifier.width(12.dp))
                    // Weight 1 gives the text column whatever width is left after the 68dp image
                    // and the 12dp spacer, and that width is where both lines get cut off with an
                    // ellipsis.
                    Column(Modifier.weight(1f)) {
                        Text(
                            ev.title,
                            color = CatedralWhite,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Text(
                            buildList {
                                // Blank parts are dropped before joining, so the separator appears
                                // only when both exist: date D and venue V give "D · V", a blank
                                // venue gives just "D", and both blank give an empty line.
                                dateDisplay.takeIf { it.isNotBlank() }?.let(::add)
                                ev.venue.takeIf { it.isNotBlank() }?.let(::add)
                            }.joinToString(" · "),
                            color = CatedralMuted,
                            fontSize = 12.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        }
    }
}
