/*
 * Two Compose screens: a global search and an account profile. On the search screen, each edit of
 * the text field can start a coroutine that calls the view model's search. The response is kept in
 * local state and drawn as four sections in one lazy list. On the profile screen, the login and
 * register form state lives in local remembered variables, and favorites and history are collected
 * from the view model's flows. A confirmation dialog there launches the cache clear, and a
 * callback lets that routine switch the refreshing flag.
 */
package com.jaldeza.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jaldeza.app.CatedralApplication
import com.jaldeza.app.audio.MusicCatalogSorter
import com.jaldeza.app.data.local.SessionManager
import com.jaldeza.app.data.local.FavoriteEntity
import com.jaldeza.app.data.local.HistoryEntity
import com.jaldeza.app.data.remote.dto.EventDto
import com.jaldeza.app.data.remote.dto.PostSummaryDto
import com.jaldeza.app.data.remote.dto.SearchResponseDto
import com.jaldeza.app.data.remote.dto.StationDto
import com.jaldeza.app.ui.theme.CatedralBlack
import com.jaldeza.app.ui.theme.CatedralDivider
import com.jaldeza.app.ui.theme.CatedralMuted
import com.jaldeza.app.ui.theme.CatedralOrange
import com.jaldeza.app.ui.theme.CatedralSurface
import com.jaldeza.app.ui.theme.CatedralSurfaceElevated
import com.jaldeza.app.ui.theme.CatedralWhite
import com.jaldeza.app.ui.viewmodel.MainViewModel
import kotlinx.coroutines.launch

@Composable
fun GlobalSearchScreen(
    viewModel: MainViewModel,
    onBack: () -> Unit,
    onOpenBlog: (Int) -> Unit,
    onOpenEvento: (Int) -> Unit,
    onOpenGaleria: (Int) -> Unit,
    onOpenMusica: (Int) -> Unit
) {
    // A null result means nothing is shown, either before any search or after the query drops
    // below the minimum length. An empty response object instead shows the no-results message.
    var query by remember { mutableStateOf("") }
    var results by remember { mutableStateOf<SearchResponseDto?>(null) }
    var loading by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    Column(modifier = Modifier.fillMaxSize().background(CatedralBlack)) {
        Row(modifier = Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { BackIcon() }
            OutlinedTextField(
                value = query,
                onValueChange = {
                    query = it
                    // Only query the server once at least two non-blank characters are typed
                    if (it.trim().length >= 2) {
                        // Search runs in the composition's coroutine scope so the suspend call
                        // does not block typing. The loading flag is set before the call and
                        // cleared after it, which drives the progress bar below. An answer for a
                        // query that is no longer typed is dropped; a failed search shows nothing.
                        scope.launch {
                            loading = true
                            val found = runCatching { viewModel.searchAll(it) }.getOrNull()
                            if (query == it) {
                                results = found
                                loading = false
                            }
                        }
                    } else {
                        // Clearing the results hides both the list and the empty message. For
                        // example, "a " trims to "a", which has length 1, so this branch runs.
                        results = null
                        loading = false
                    }
                },
                modifier = Modifier.weight(1f),
                placeholder = { SearchPlaceholder() },
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = CatedralWhite,
                    unfocusedTextColor = CatedralWhite,
                    focusedBorderColor = CatedralOrange,
                    unfocusedBorderColor = CatedralDivider
                )
            )
        }

        if (loading) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = CatedralOrange)
        }

        // The delegated state is copied into a plain local so the null check can smart-cast it.
        // Delegated properties cannot be smart-cast.
        val current = results
        if (current != null) {
            // The four section sizes are summed to decide between the empty message and the list.
            // For example, sizes 0, 2, 0 and 1 give 3, so the list is shown.
            val total = current.musicaNica.size + current.eventos.size + current.galerias.size + current.blog.size
            // While a request is still loading, the empty message is held back. The list is
            // composed instead, and it stays blank until results arrive.
            if (total == 0 && !loading) {
                Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                    Text("No se encontraron resultados para \"$query\".", color = CatedralMuted)
                }
            } else {
                // The sort is remembered against the music list, so it only runs again when a
                // different list arrives, not on every recomposition.
                val musicResults = remember(current.musicaNica) { MusicCatalogSorter.sortStations(current.musicaNica) }
                LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Each section's keys get their own prefix so that the same id in two sections
                    // stays unique in the lazy list. For example, music 5 and event 5 become "m_5"
                    // and "e_5".
                    items(musicResults, key = { "m_${it.id}" }) { station ->
                        MusicStationRow(station, onOpenMusica)
                    }
                    items(current.eventos, key = { "e_${it.id}" }) { evento ->
                        EventRow(evento, onOpenEvento)
                    }
                    items(current.galerias, key = { "g_${it.id}" }) { galeria ->
                        GalleryRow(galeria, onOpenGaleria)
                    }
                    items(current.blog, key = { "b_${it.id}" }) { post ->
                        BlogRow(post, onOpenBlog)
                    }
                }
            }
        }
    }
}

/**
 * Draws a rounded, clickable row. The title takes all the width left by weight, and the short
 * section label sits bold at the right end.
 */
@Composable
private fun SearchRow(title: String, section: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(CatedralSurface)
            .clickable(onClick = onClick)
            .padding(14.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(title, modifier = Modifier.weight(1f), color = CatedralWhite)
        Spacer(Modifier.width(8.dp))
        Text(section, color = CatedralOrange, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Builds the profile screen as one scrolling list: a header, the account form, then favorites and
 * recent history, inside a Scaffold that hosts snackbars.
 */
@Composable
fun AccountProfileScreen(viewModel: MainViewModel, sessionManager: SessionManager, onBack: () -> Unit) {
    val context = LocalContext.current
    // The cast throws if the application object is not a CatedralApplication. The result is passed
    // to the cache-clearing routine.
    val app = context.applicationContext as CatedralApplication
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // The login state is read from the session only on first composition. Because remember has no
    // key, later recompositions keep this local value.
    val loggedInState = remember { mutableStateOf(sessionManager.isLoggedIn()) }
    val loggedIn by loggedInState
    val isRegister = remember { mutableStateOf(false) }
    val name = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val showPassword = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    val showClearCacheDialogState = remember { mutableStateOf(false) }
    var showClearCacheDialog by showClearCacheDialogState
    val refreshingCacheState = remember { mutableStateOf(false) }
    var refreshingCache by refreshingCacheState
    // Collecting both flows as state makes the favorites and history sections recompose whenever
    // the view model emits a new list.
    val favorites by viewModel.favorites.collectAsState()
    val history by viewModel.history.collectAsState()

    Scaffold(
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = CatedralBlack
    ) { innerPadding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .background(CatedralBlack)
                .padding(innerPadding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
        item {
            AccountHeader(onBack)
        }

        item {
            // The form receives the state holders, plus the shared coroutine scope and
            // snackbar host, so it can launch work and show messages.
            with(AccountProfileItem(loggedInState, scope, viewModel, isRegister, name, message, email, password, showPassword, loading, snackbarHostState, sessionManager, refreshingCacheState, showClearCacheDialogState)) { Content() }
        }

        item { FavoritesHeader(favorites) }
        if (favorites.isEmpty()) {
            item { NoFavoritesText() }
        } else {
            // The key joins the item type and id, so entries of different types with the same id
            // do not collide.
            items(favorites, key = { "${it.itemType}_${it.itemId}" }) { fav ->
                FavoriteRow(fav)
            }
        }

        item { HistoryHeader(history) }
        if (history.isEmpty()) {
            item { NoHistoryText() }
        } else {
            // Only the first ten history entries are listed. A shorter list is shown whole. The
            // prefix keeps an entry's key apart from the same item's key among the favorites.
            items(history.take(10), key = { "history_${it.itemType}_${it.itemId}" }) { entry ->
                HistoryRow(entry)
            }
        }

        }
    }

    // The dialog needs both the flag and a logged-in state. Since it opens as its own window,
    // composing it after the Scaffold does not affect the list layout.
    if (showClearCacheDialog && loggedIn) {
        // Confirming first closes the dialog, then launches the clear. The lambda passed as
        // refreshing lets that routine set refreshingCache on and off from inside the coroutine.
        AlertDialog(
            onDismissRequest = { showClearCacheDialog = false },
            confirmButton = {
                Button(
                    onClick = {
                        showClearCacheDialog = false
                        scope.launch { clearCache(viewModel, app, snackbarHostState, refreshing = { refreshingCache = it }) }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = CatedralOrange)
                ) { ClearCacheLabel() }
            },
            dismissButton = { TextButton(onClick = { showClearCacheDialog = false }) { CancelLabel() } },
            title = { ClearCacheTitle() },
            text = { ClearCacheText() },
            containerColor = CatedralSurfaceElevated
        )
    }

}

@Composable
private fun BackIcon() = Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver", tint = CatedralWhite)

@Composable
private fun SearchPlaceholder() = Text("Buscar música, eventos, galerías y blog", color = CatedralMuted)

@Composable
private fun MusicStationRow(station: StationDto, onOpenMusica: (Int) -> Unit) = SearchRow(station.title, "MÚSICA", StationClickHandler(onOpenMusica, station))

@Composable
private fun EventRow(evento: EventDto, onOpenEvento: (Int) -> Unit) = SearchRow(evento.title, "EVENTO") { onOpenEvento(evento.id) }

@Composable
private fun GalleryRow(galeria: PostSummaryDto, onOpenGaleria: (Int) -> Unit) = SearchRow(galeria.title, "GALERÍA") { onOpenGaleria(galeria.id) }

@Composable
private fun BlogRow(post: PostSummaryDto, onOpenBlog: (Int) -> Unit) = SearchRow(post.title, "BLOG") { onOpenBlog(post.id) }

@Composable
private fun AccountHeader(onBack: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) { BackIcon() }
        Text("Mi cuenta", color = CatedralWhite, fontSize = 22.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun ListHeader(text: String) = Text(text, color = CatedralWhite, fontSize = 18.sp, fontWeight = FontWeight.Bold)

@Composable
private fun FavoritesHeader(favorites: List<FavoriteEntity>) = ListHeader("Favoritos (${favorites.size})")

@Composable
private fun NoFavoritesText() = Text("Aún no has guardado favoritos.", color = CatedralMuted)

@Composable
private fun HistoryHeader(history: List<HistoryEntity>) = ListHeader("Historial reciente (${history.size})")

@Composable
private fun NoHistoryText() = Text("Aún no has abierto ningún contenido.", color = CatedralMuted)

/** A saved or visited item: its title and, at the right, its kind. */
@Composable
private fun EntryRow(title: String, itemType: String) {
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(CatedralSurface).padding(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(title, modifier = Modifier.weight(1f), color = CatedralWhite)
        Spacer(Modifier.width(8.dp))
        Text(itemType.uppercase(), color = CatedralOrange, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun FavoriteRow(fav: FavoriteEntity) = EntryRow(fav.title, fav.itemType)

@Composable
private fun HistoryRow(entry: HistoryEntity) = EntryRow(entry.title, entry.itemType)

@Composable
private fun ClearCacheLabel() = Text("Limpiar y actualizar", color = CatedralWhite, fontWeight = FontWeight.Bold)

@Composable
private fun CancelLabel() = Text("Cancelar", color = CatedralOrange)

@Composable
private fun ClearCacheTitle() = Text("Limpiar cache", color = CatedralWhite, fontWeight = FontWeight.Bold)

@Composable
private fun ClearCacheText() = Text("Se borrarán los datos y las imágenes guardados sin conexión y se volverá a cargar todo el contenido.", color = CatedralMuted)

/**
 * Clears the content and image caches and reloads every section through the view model, with
 * refreshing on meanwhile; the outcome is shown in a snackbar.
 */
private suspend fun clearCache(viewModel: MainViewModel, app: CatedralApplication, snackbarHostState: SnackbarHostState, refreshing: (Boolean) -> Unit) {
    refreshing(true)
    val result = viewModel.refreshContentAndClearCache(app)
    refreshing(false)
    snackbarHostState.showSnackbar(result.fold({ "Cache limpiada y contenido actualizado" }, { it.message ?: "No se pudo actualizar el contenido." }))
}
