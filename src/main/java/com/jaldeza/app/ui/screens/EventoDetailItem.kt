/*
 * Renders the detail view of one event as composables emitted in order inside a lazy list item,
 * reading every field from the EventDto and skipping rows whose text is blank. It holds no state
 * of its own. Tapping the flyer sets the caller's showFlyerZoom to true, and a gallery tap in the
 * HTML body stores the chosen photos and index in lightboxOverride, so the caller must observe
 * both to show a zoom or lightbox. Every link tap, including the ticket and map buttons, goes
 * through onOpenLink.
 */
package com.jaldeza.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jaldeza.app.data.remote.dto.EventDto
import com.jaldeza.app.ui.components.CatedralAsyncImage
import com.jaldeza.app.ui.components.LightboxPhoto
import com.jaldeza.app.ui.components.RichHtmlContent
import com.jaldeza.app.ui.theme.CatedralBlack2
import com.jaldeza.app.ui.theme.CatedralMuted
import com.jaldeza.app.ui.theme.CatedralOrange
import com.jaldeza.app.ui.theme.CatedralWhite

@Composable
internal fun LazyItemScope.EventoDetailItem(
    ev: EventDto,
    displayDate: String,
    onBack: () -> Unit,
    showFlyerZoom: MutableState<Boolean>,
    lightboxOverride: MutableState<Pair<List<LightboxPhoto>, Int>?>,
    onOpenLink: (String) -> Unit,
) {
    // The back button only calls onBack; navigation itself is handled by the caller.
    IconButton(onClick = onBack) {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Regresar",
            tint = CatedralWhite,
        )
    }
    // The flyer is shown whole (Fit) at between 240 and 430 dp tall, and taps are enabled only
    // when a flyer URL exists, so a blank URL never opens the zoom.
    CatedralAsyncImage(
        url = ev.flyer,
        contentDescription = ev.title,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 240.dp, max = 430.dp)
            .clip(RoundedCornerShape(16.dp))
            .clickable(enabled = ev.flyer.isNotBlank()) { showFlyerZoom.value = true },
        contentScale = ContentScale.Fit,
        preferFullRes = true,
        useOriginalSize = true,
        showLoadingSpinner = true,
    )
    Spacer(Modifier.height(14.dp))
    // Only the exact status "finished" shows FINALIZADO; any other value, blank included, shows
    // PRÓXIMO EVENTO.
    Text(
        text = if (ev.status == "finished") "FINALIZADO" else "PRÓXIMO EVENTO",
        color = CatedralOrange,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
    )
    Spacer(Modifier.height(4.dp))
    Text(ev.title, color = CatedralWhite, fontSize = 24.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(8.dp))

    // Blank parts are dropped before joining. Date "12 marzo" with time "20:00" gives "12 marzo ·
    // 20:00", and a blank time gives just "12 marzo". If both are blank, the line is empty and is
    // not drawn.
    val scheduleLine = listOfNotNull(
        displayDate.takeIf { it.isNotBlank() },
        ev.time.takeIf { it.isNotBlank() },
    ).joinToString(" · ")
    if (scheduleLine.isNotBlank()) {
        Text(scheduleLine, color = CatedralOrange, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
    // The city is appended only when the venue text does not already contain it, ignoring case.
    // Venue "Teatro Lima" with city "lima" yields "Teatro Lima", while a blank venue with city
    // "Cusco" yields "Cusco".
    val placeLine = listOfNotNull(
        ev.venue.takeIf { it.isNotBlank() },
        ev.city.takeIf { it.isNotBlank() && !ev.venue.contains(it, ignoreCase = true) },
    ).joinToString(", ")
    if (placeLine.isNotBlank()) {
        Spacer(Modifier.height(4.dp))
        Text("Lugar: $placeLine", color = CatedralWhite, fontSize = 14.sp)
    }
    if (ev.price.isNotBlank()) {
        Spacer(Modifier.height(6.dp))
        Text("Entradas: ${ev.price}", color = CatedralWhite, fontSize = 14.sp, fontWeight = FontWeight.Medium)
    }
    if (ev.bands.isNotEmpty()) {
        Spacer(Modifier.height(10.dp))
        Text(
            "Bandas participantes: ${ev.bands.joinToString(", ")}",
            color = CatedralMuted,
            fontSize = 13.sp,
        )
    }

    Spacer(Modifier.height(14.dp))
    // Each button appears only when its URL is non-blank; if both are blank, the row is empty and
    // only the spacer above it takes space.
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        if (ev.ticketUrl.isNotBlank()) {
            Button(
                onClick = { onOpenLink(ev.ticketUrl) },
                colors = ButtonDefaults.buttonColors(containerColor = CatedralOrange),
            ) {
                Text("Entradas", color = CatedralBlack2, fontWeight = FontWeight.Bold)
            }
        }
        if (ev.mapUrl.isNotBlank()) {
            OutlinedButton(onClick = { onOpenLink(ev.mapUrl) }) {
                Text("Mapa", color = CatedralOrange, fontWeight = FontWeight.Bold)
            }
        }
    }

    // The HTML body takes precedence, and the excerpt is shown as plain text only when contentHtml
    // is blank. The flyer is passed as postImage, and gallery taps replace lightboxOverride with a
    // (photos, index) pair.
    if (ev.contentHtml.isNotBlank()) {
        Spacer(Modifier.height(14.dp))
        RichHtmlContent(
            html = ev.contentHtml,
            postImage = ev.flyer,
            onOpenLink = onOpenLink,
            onOpenGallery = { photos, index -> lightboxOverride.value = photos to index },
        )
    } else if (ev.excerpt.isNotBlank()) {
        Spacer(Modifier.height(12.dp))
        Text(ev.excerpt, color = CatedralWhite.copy(alpha = 0.9f), fontSize = 14.sp, lineHeight = 21.sp)
    }
}
