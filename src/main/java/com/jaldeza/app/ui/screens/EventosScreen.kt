/*
 * Shows the cathedral's event list and the detail of a single event, both on a black background.
 * EventosScreen collects the view model's eventos state and picks one of three views: a spinner
 * during the first load, a message with a retry button, or a lazy list of cards. Pull-to-refresh
 * and retry both call loadEventos with forceRefresh. Each card and its button pass the event id to
 * onOpenEvento. EventoDetailScreen fetches that id through getEventoDetail and shows a spinner or
 * an error until an event arrives, then hands shared dialog states to EventoDetailItem so it can
 * open the flyer zoom or a photo gallery.
 */
package com.jaldeza.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.CardMembership
import androidx.compose.material.icons.filled.Event
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import coil3.request.ImageRequest
import coil3.request.crossfade
import com.jaldeza.app.data.remote.dto.EventDto
import com.jaldeza.app.data.remote.dto.EventosResponseDto
import com.jaldeza.app.data.repository.EventScheduleResolver
import com.jaldeza.app.ui.components.FullscreenPhotoGalleryDialog
import com.jaldeza.app.ui.components.LightboxPhoto
import com.jaldeza.app.ui.components.MediaUrlUtils
import com.jaldeza.app.ui.theme.CatedralBlack
import com.jaldeza.app.ui.theme.CatedralGold
import com.jaldeza.app.ui.theme.CatedralMuted
import com.jaldeza.app.ui.theme.CatedralOrange
import com.jaldeza.app.ui.theme.CatedralSurface
import com.jaldeza.app.ui.theme.CatedralWhite
import com.jaldeza.app.ui.viewmodel.MainViewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EventosScreen(
    viewModel: MainViewModel,
    onOpenEvento: (Int) -> Unit
) {
    // collectAsState recomposes the screen on every new value; the fields read below are data,
    // loading, isRefreshing and error.
    val state by viewModel.eventos.collectAsState()
    // A null data means nothing has loaded yet, and every branch below checks this one snapshot.
    val data = state.data
    // Falls back to all items when there are no upcoming events
    val activeEvents = remember(data) {
        (data?.upcoming ?: emptyList()).ifEmpty { data?.items ?: emptyList() }
    }
    // The refresh indicator follows isRefreshing, and the pull gesture forces a reload instead of
    // reusing cached data.
    PullToRefreshBox(
        isRefreshing = state.isRefreshing,
        onRefresh = { viewModel.loadEventos(forceRefresh = true) },
        modifier = Modifier
            .fillMaxSize()
            .background(CatedralBlack)
    ) {
        // Branch order matters. The spinner appears only while loading with no data, so a list
        // that is already shown stays visible during a reload, and an error with earlier data
        // still shows that data.
        when {
            state.loading && data == null -> {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = CatedralOrange)
                }
            }

            // This branch is reached when data is null and nothing is loading, for example after a
            // failed first load, or when both upcoming and items are empty. The text then chooses
            // between an error and "no events".
            activeEvents.isEmpty() -> {
                Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(
                            if (state.error != null) "No se pudieron cargar los eventos"
                            else "No hay eventos pr\u00f3ximos programados en este momento",
                            color = CatedralWhite,
                            fontWeight = FontWeight.Bold
                        )
                        Spacer(Modifier.height(12.dp))
                        // Retry forces a refresh, the same call as the pull gesture.
                        Button(
                            onClick = { viewModel.loadEventos(forceRefresh = true) },
                            colors = ButtonDefaults.buttonColors(containerColor = CatedralOrange)
                        ) { Text("Reintentar") }
                    }
                }
            }

            else -> {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp)
                ) {
                    // The heading is the first lazy item, so it scrolls away with the cards.
                    item {
                        SectionTitle(
                            title = "Eventos",
                            description = "Eventos de la Catedral · datos desde la Web CRM (con horario editable por día)."
                        )
                    }
                    // Keying by id keeps each card's state attached to its event across refreshes.
                    // Ids must be unique within activeEvents, because Compose rejects duplicate
                    // keys.
                    items(activeEvents.size, key = { activeEvents[it].id }) { index ->
                        val item = activeEvents[index]
                        // The whole card opens the event, the same as the "Ver detalle" button at
                        // its bottom.
                        SolidContentCard(
                            modifier = Modifier.clickable { onOpenEvento(item.id) }
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                EventoCalendarBadge(iso = item.date)
                                Spacer(Modifier.width(12.dp))
                                Column(Modifier.weight(1f)) {
                                    Text(
                                        item.title,
                                        color = CatedralWhite,
                                        fontWeight = FontWeight.ExtraBold,
                                        maxLines = 3,
                                        overflow = TextOverflow.Ellipsis
                                    )
                                    // The start time is resolved against today's date on every
                                    // recomposition of the card. Any exception from the resolver
                                    // is turned into null, so the time line is simply left out.
                                    val schedule = runCatching {
                                        EventScheduleResolver.resolve(item, java.time.LocalDate.now()).startTime
                                    }.getOrNull()
                                    // A null or blank time hides the line; a time of "19:00"
                                    // renders as "19:00 hrs.".
                                    if (!schedule.isNullOrBlank()) {
                                        Text("$schedule hrs.", color = CatedralGold, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                                    }
                                }
                            }
                            Spacer(Modifier.height(10.dp))
                            Text(item.excerpt, color = CatedralMuted, fontSize = 12.sp)
                            Spacer(Modifier.height(14.dp))
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // Online events get the membership icon and all others get the
                                // calendar icon. Both are decorative, so they have no content
                                // description.
                                if (item.isOnline) {
                                    Icon(Icons.Default.CardMembership, contentDescription = null, tint = CatedralOrange)
                                } else {
                                    Icon(Icons.Default.Event, contentDescription = null, tint = CatedralOrange)
                                }
                                Spacer(Modifier.width(6.dp))
                                Text(
                                    item.venue,
                                    color = CatedralMuted,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    maxLines = 2,
                                    overflow = TextOverflow.Ellipsis
                                )
                            }
                            // A blank flyer adds neither the image nor its spacer.
                            if (item.flyer.isNotBlank()) {
                                Spacer(Modifier.height(12.dp))
                                // The URL goes through normalizeMediaUrl before loading.
                                // ContentScale.Fit inside the fixed 220dp height keeps the whole
                                // flyer visible, with letterboxing where the aspect ratios differ.
                                AsyncImage(
                                    model = ImageRequest.Builder(LocalContext.current)
                                        .data(MediaUrlUtils.normalizeMediaUrl(item.flyer))
                                        .crossfade(true)
                                        .build(),
                                    contentDescription = item.title,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .height(220.dp)
                                        .clip(RoundedCornerShape(8.dp)),
                                    contentScale = ContentScale.Fit
                                )
                            }
                            Spacer(Modifier.height(14.dp))
                            Button(
                                onClick = { onOpenEvento(item.id) },
                                modifier = Modifier.fillMaxWidth(),
                                shape = RoundedCornerShape(8.dp),
                                colors = ButtonDefaults.buttonColors(containerColor = CatedralOrange)
                            ) {
                                Icon(Icons.AutoMirrored.Filled.ArrowForward, contentDescription = null)
                                Spacer(Modifier.width(6.dp))
                                Text("Ver detalle")
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun EventoDetailScreen(
    id: Int,
    viewModel: MainViewModel,
    onOpenLink: (String) -> Unit,
    onBack: () -> Unit
) {
    // The event is not cleared when id changes. The previous event therefore stays on screen until
    // the new fetch succeeds, and a failed fetch leaves it in place.
    var event by remember { mutableStateOf<EventDto?>(null) }
    var loadError by remember { mutableStateOf(false) }
    // This is kept as a MutableState object rather than a delegate so that it can be handed to
    // EventoDetailItem and written there. The delegate below reads and writes the same state.
    val showFlyerZoomState = remember { mutableStateOf(false) }
    var showFlyerZoom by showFlyerZoomState
    // A non-null pair holds the photos and the starting index for the gallery dialog at the end of
    // this screen.
    val lightboxOverrideState = remember { mutableStateOf<Pair<List<LightboxPhoto>, Int>?>(null) }
    var lightboxOverride by lightboxOverrideState
    // The effect restarts when id changes, which cancels any fetch still running for the old id.
    LaunchedEffect(id) {
        loadError = false
        // The result is destructured as a pair, and only its first part, the event, is used.
        viewModel.getEventoDetail(id)
            .onSuccess { (detail, _) ->
                event = detail
                // The view is reported only after a successful load, once per fetch, with "evento"
                // as the kind and "eventos" as the section.
                viewModel.trackView("evento", detail.id, detail.title, detail.flyer, detail.url, "eventos")
            }
            .onFailure { loadError = true }
    }
    val ev = event
    // With no event yet, a failed load offers a back button; otherwise the spinner stays up.
    if (ev == null) {
        Box(Modifier.fillMaxSize().background(CatedralBlack), contentAlignment = Alignment.Center) {
            if (loadError) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("No se pudo cargar el evento", color = CatedralWhite, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(12.dp))
                    OutlinedButton(onClick = onBack) { Text("Volver") }
                }
            } else {
                CircularProgressIndicator(color = CatedralOrange)
            }
        }
        // The early return means nothing below runs, so neither dialog can open before an event
        // exists.
        return
    }
    // Formatting runs again only when the date string changes.
    val displayDate = remember(ev.date) { EventScheduleResolver.formatDisplayDate(ev.date) }
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(CatedralBlack),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        item {
            EventoDetailItem(ev, displayDate, onBack, showFlyerZoomState, lightboxOverrideState, onOpenLink)
        }
    }
    // Both the flag and a non-blank flyer are needed. With a blank flyer, the flag can be true and
    // still show nothing.
    if (showFlyerZoom && ev.flyer.isNotBlank()) {
        // The flyer opens as a one-photo gallery at index 0, and dismissing it resets the flag.
        FullscreenPhotoGalleryDialog(
            photos = listOf(LightboxPhoto(ev.flyer, ev.title)),
            initialIndex = 0,
            albumTitle = ev.title,
            onDismiss = { showFlyerZoom = false }
        )
    }
    // This gallery is driven only by the pair set from EventoDetailItem, and dismissing it
    // clears the pair. Its state is separate from the flyer zoom, so both dialogs can be open at
    // once.
    lightboxOverride?.let { (photos, start) ->
        FullscreenPhotoGalleryDialog(
            photos = photos,
            initialIndex = start,
            albumTitle = ev.title,
            onDismiss = { lightboxOverride = null }
        )
    }
}

/** A screen's heading: a large title with a muted line of description under it. */
@Composable
private fun SectionTitle(title: String, description: String) {
    Column {
        Text(title, color = CatedralWhite, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
        Spacer(Modifier.height(4.dp))
        Text(description, color = CatedralMuted, fontSize = 13.sp)
    }
}

/** A full-width card on the solid surface colour; the caller's modifier goes after the clip. */
@Composable
private fun SolidContentCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // The modifiers apply in order: clip, then background, then the caller's modifier, then
    // padding. A clickable passed in therefore has its ripple clipped to the rounded corners and
    // its touch area spans the padded content.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(CatedralSurface)
            .then(modifier)
            .padding(16.dp),
        content = content
    )
}

/** Day and short month of an ISO date ("2026-12-20" gives 20 / DIC); an unreadable date shows "--". */
@Composable
private fun EventoCalendarBadge(iso: String) {
    // take(10) keeps only the yyyy-MM-dd part of a longer timestamp, so "2026-12-20T19:00:00"
    // becomes "2026-12-20". A parse failure gives null, and the result is kept while iso stays the
    // same.
    val date = remember(iso) { runCatching { java.time.LocalDate.parse(iso.take(10)) }.getOrNull() }
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(CatedralOrange)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A null date shows "--" in place of the day number.
        Text(date?.dayOfMonth?.toString() ?: "--", color = CatedralBlack, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
        // The month is named in Spanish, uppercased, and stripped of any trailing period, so
        // "dic." becomes "DIC". A null date leaves this line empty.
        Text(
            date?.month?.getDisplayName(java.time.format.TextStyle.SHORT, java.util.Locale("es")).orEmpty().uppercase().trimEnd('.'),
            color = CatedralBlack, fontSize = 11.sp, fontWeight = FontWeight.Bold
        )
    }
}
