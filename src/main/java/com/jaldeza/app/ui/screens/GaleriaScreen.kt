/*
 * Shows the gallery album list and a single album's detail view, both over a black background.
 * GaleriaScreen reads the view model's galerias state and picks a spinner, an empty or error
 * panel, or a grid of album cards; pull-to-refresh and the retry button both call loadGalerias
 * with forceRefresh = true. Tapping a card passes the album id to onOpenAlbum. GaleriaDetailScreen
 * loads one album by id into local remembered state and records a view on success. It shows the
 * photos in a three-column grid, shares the album link, and opens a fullscreen lightbox from the
 * selected index that the photo tiles write into.
 */
package com.jaldeza.app.ui.screens

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import com.jaldeza.app.ui.theme.CatedralSurface
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jaldeza.app.data.remote.dto.GalleryDetailDto
import com.jaldeza.app.data.remote.dto.GalleryPhotoDto
import com.jaldeza.app.data.remote.dto.PostSummaryDto
import com.jaldeza.app.ui.components.CatedralAsyncImage
import com.jaldeza.app.ui.components.FullscreenPhotoGalleryDialog
import com.jaldeza.app.ui.components.LightboxPhoto
import com.jaldeza.app.ui.theme.CatedralBlack
import com.jaldeza.app.ui.theme.CatedralMuted
import com.jaldeza.app.ui.theme.CatedralOrange
import com.jaldeza.app.ui.theme.CatedralWhite
import com.jaldeza.app.ui.viewmodel.MainViewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GaleriaScreen(viewModel: MainViewModel, onOpenAlbum: (Int) -> Unit) {
    // The State object is kept, not just its delegated value, because GalleryLoadMoreItem receives
    // it and reads it there.
    val galeriasState = viewModel.galerias.collectAsState()
    val state by galeriasState
    val data = state.data
    PullToRefreshBox(isRefreshing = state.isRefreshing, onRefresh = { viewModel.loadGalerias(forceRefresh = true) }, modifier = Modifier.fillMaxSize().background(CatedralBlack)) {
        // The full-screen spinner appears only on a first load with nothing cached; once data
        // exists, a reload keeps the grid visible and only the pull-to-refresh indicator shows.
        if (state.loading && data == null) Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = CatedralOrange) }
        else if (data == null || data.albums.isEmpty()) Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // The message depends only on whether an error is set, so an empty album list with
                // no error reads as "no galleries", not as a failure.
                Text(if (state.error != null) "No se pudieron cargar las galerías" else "Sin galerías disponibles", color = CatedralWhite, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(12.dp)); Button(onClick = { viewModel.loadGalerias(forceRefresh = true) }, colors = ButtonDefaults.buttonColors(containerColor = CatedralOrange)) { Text("Reintentar") }
            }
        }
        else {
            val albums = data.albums
            // Page 2 of 5 gives true and page 5 of 5 gives false; a totalPages of 0 also gives
            // false, so no load-more row is added.
            val hasMore = data.pagination.page < data.pagination.totalPages
            // Adaptive cells fit as many columns as the width allows while keeping each one at
            // least 165dp wide, so phones get fewer columns than tablets.
            LazyVerticalGrid(columns = GridCells.Adaptive(165.dp), modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Keying by album id keeps each card's identity stable when a refresh or an extra
                // page changes the list.
                items(albums, key = { it.id }) { album -> GaleriaAlbumItem(album, onOpenAlbum) }
                // The load-more row spans every column so it sits alone under the last album, and
                // it is added only while more pages remain.
                if (hasMore) item(span = { GridItemSpan(maxLineSpan) }, content = GalleryLoadMoreItem(data, viewModel, galeriasState))
            }
        }
    }
}

// ─── Detalle de Galería ──

@Composable
fun GaleriaDetailScreen(id: Int, viewModel: MainViewModel, onBack: () -> Unit) {
    var detail by remember { mutableStateOf<GalleryDetailDto?>(null) }
    var loadError by remember { mutableStateOf(false) }
    val selectedIndexState = remember { mutableStateOf<Int?>(null) }
    var selectedIndex by selectedIndexState
    val context = LocalContext.current

    // Keyed on id, the load runs again when the album changes, and any load still running for the
    // previous id is cancelled.
    LaunchedEffect(id) {
        loadError = false
        // Only the first element of the returned pair is used; the view is tracked only after a
        // successful load.
        viewModel.getGaleriaDetail(id)
            .onSuccess { (d, _) ->
                detail = d
                // Al abrir detalles de galería, se registra una vista
                viewModel.trackView("galeria", d.id, d.title, d.image, d.url, "galeria")
            }
            .onFailure { loadError = true }
    }

    // The delegated var is copied to a local so the null check can smart-cast it for the rest of
    // the function.
    val album = detail
    if (album == null) {
        Box(modifier = Modifier.fillMaxSize().background(CatedralBlack), contentAlignment = Alignment.Center) {
            if (loadError) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("No se pudo cargar la galería", color = CatedralWhite, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(12.dp))
                    OutlinedButton(onClick = onBack) { Text("Volver") }
                }
            } else {
                CircularProgressIndicator(color = CatedralOrange)
            }
        }
        // The early return skips the header, the grid and the lightbox until an album is present.
        return
    }

    val photos: List<GalleryPhotoDto> = album.photos
    // Keyed on the photos list, so the lightbox entries are rebuilt only when a new detail
    // replaces the list, not on every recomposition.
    val lightboxPhotos = remember(photos) {
        photos.map { p -> LightboxPhoto(p.url, p.caption) }
    }

    Column(modifier = Modifier.fillMaxSize().background(CatedralBlack)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = CatedralWhite)
            }
            Column(modifier = Modifier.weight(1f)) {
                Text(album.title, color = CatedralWhite, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The count comes from the photos actually loaded, unlike the list card, which
                // uses the album's own count field.
                Text("${album.photos.size} fotografías en alta resolución", color = CatedralOrange, fontSize = 11.sp)
            }
            IconButton(onClick = {
                val shareIntent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    // The shared text is the title, a line break, then the album URL.
                    putExtra(Intent.EXTRA_TEXT, "${album.title}\n${album.url}")
                }
                runCatching { context.startActivity(Intent.createChooser(shareIntent, "Compartir galería")) }
            }) { Icon(Icons.Default.Share, null, tint = CatedralWhite) }
        }

        // An album with no photos shows a message instead of an empty grid, and the lightbox check
        // below also prevents the dialog from opening.
        if (album.photos.isEmpty()) {
            Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                Text("Esta galería no contiene fotografías disponibles.", color = CatedralMuted)
            }
        } else {
            LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                contentPadding = PaddingValues(8.dp),
                verticalArrangement = Arrangement.spacedBy(5.dp),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                // The item count matches the photo list. GalleryPhotoGridItem receives the shared
                // selection state so a tile can set the index that opens the lightbox.
                items(album.photos.size, itemContent = GalleryPhotoGridItem(album.photos, album, selectedIndexState))
            }
        }
    }

    // Lightbox a pantalla completa con la foto seleccionada
    val startIdx = selectedIndex
    // The dialog is composed only while an index is selected. Dismissing it resets the index to
    // null, which removes the dialog on the next recomposition.
    if (startIdx != null && lightboxPhotos.isNotEmpty()) {
        FullscreenPhotoGalleryDialog(
            photos = lightboxPhotos,
            initialIndex = startIdx,
            albumTitle = album.title,
            onDismiss = { selectedIndex = null },
        )
    }
}

/** An album card: square cover, title and photo count; a tap opens the album. */
@Composable
private fun GaleriaAlbumItem(album: PostSummaryDto, onOpenAlbum: (Int) -> Unit) {
    // Clip comes before background and clickable, so both the surface fill and the press ripple
    // follow the 14dp rounded corners.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(CatedralSurface)
            .clickable(onClick = GalleryOpenAlbumAction(onOpenAlbum, album))
    ) {
        // An aspect ratio of 1 makes the cover a square as wide as the card, so all cards in a row
        // line up.
        CatedralAsyncImage(album.image, album.title, Modifier.fillMaxWidth().aspectRatio(1f))
        Text(album.title, modifier = Modifier.padding(start = 10.dp, end = 10.dp, top = 8.dp), color = CatedralWhite, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
        // This count is the album's count field from the summary, not a count of loaded photos.
        Text("${album.count} fotografías", modifier = Modifier.padding(start = 10.dp, end = 10.dp, bottom = 10.dp), color = CatedralMuted, fontSize = 11.sp)
    }
}
