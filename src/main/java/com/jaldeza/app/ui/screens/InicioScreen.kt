/*
 * Renders the home screen from the home state exposed by MainViewModel, and reloads it through
 * loadHome(true) on pull-to-refresh or retry. A `when` picks one of three views: a spinner on the
 * first load, a retry message when there is no data, or a lazy feed built from the loaded
 * HomeResponseDto. The feed shows an offline-cache banner, the lead featured item, section chips,
 * events, a gallery strip, a footer card and the blog posts, in that order. Taps never navigate
 * directly: they call the route or id callbacks passed in by the caller. SectionHeaderRow, the
 * `sections` extension and BlogGlassCard are the helpers the feed is built from.
 */
package com.jaldeza.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedFilterChip
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import android.net.Uri
import com.jaldeza.app.data.remote.dto.HomeResponseDto
import com.jaldeza.app.data.remote.dto.PostSummaryDto
import com.jaldeza.app.ui.components.CatedralAsyncImage
import com.jaldeza.app.ui.navigation.OfficialSection
import com.jaldeza.app.ui.theme.CatedralBlack
import com.jaldeza.app.ui.theme.CatedralOrange
import com.jaldeza.app.ui.theme.CatedralWhite
import com.jaldeza.app.ui.theme.DarkGlass
import com.jaldeza.app.ui.theme.DarkPanelSoft
import com.jaldeza.app.ui.theme.TextMuted
import com.jaldeza.app.ui.viewmodel.MainViewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InicioScreen(
    viewModel: MainViewModel,
    onNavigateSection: (String) -> Unit,
    onOpenBlog: (Int) -> Unit,
    onOpenGaleria: (Int) -> Unit,
    onOpenEvento: (Int) -> Unit,
    onOpenMusica: (Int) -> Unit
) {
    // The state is collected so that every new home state the view model emits recomposes the
    // screen.
    val uiState by viewModel.home.collectAsState()
    // Copying the data into a local val lets the null checks below smart-cast it, so the feed
    // branch can use `home` as non-null.
    val home = uiState.data

    // The refresh box wraps all three branches, so the spinner and the error view can also be
    // pulled to reload. Its indicator follows isRefreshing, which is a separate flag from
    // `loading`.
    PullToRefreshBox(
        isRefreshing = uiState.isRefreshing,
        onRefresh = { viewModel.loadHome(true) },
        modifier = Modifier
            .fillMaxSize()
            .background(CatedralBlack)
    ) {
        // Branch order matters. Data that is already loaded wins over a running load, so a refresh
        // keeps the old feed on screen. A load with no data yet shows the spinner. The error view
        // appears only when loading is over and there is still no data.
        when {
            uiState.loading && home == null -> {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = CatedralOrange)
                }
            }

            // When the load has finished without data, this is the state the user sees; the button
            // below retries the same way pull-to-refresh does.
            home == null -> Box(
                Modifier
                    .fillMaxSize()
                    .padding(24.dp),
                contentAlignment = Alignment.Center
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        "Sin conexión con portal.example",
                        color = CatedralWhite,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(Modifier.height(12.dp))
                    Button(
                        onClick = { viewModel.loadHome(true) },
                        colors = ButtonDefaults.buttonColors(containerColor = CatedralOrange)
                    ) {
                        Text("Reintentar")
                    }
                }
            }

            else -> LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .background(CatedralBlack),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(20.dp)
            ) {

                // The banner appears only when the view model marks the shown data as coming from
                // its offline cache rather than from a fresh load.
                if (uiState.isOfflineCache) {
                    item {
                        Card(
                            modifier = Modifier.fillMaxWidth(),
                            colors = CardDefaults.cardColors(
                                containerColor = DarkGlass
                            ),
                            shape = RoundedCornerShape(16.dp)
                        ) {
                            Text(
                                "Cache offline activa • datos de la última visita guardada",
                                modifier = Modifier.padding(12.dp),
                                color = CatedralOrange,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Medium
                            )
                        }
                    }
                }

                // Only the first featured entry is used on this screen, and the item is skipped
                // when the list is empty. Blog opening is wired through onOpenBlog.
                if (home.featured.isNotEmpty()) {
                    val lead = home.featured.first()
                    item { with(LeadItem(onOpenBlog, lead)) { invoke() } }
                }

                // The header, the chip row and the music link share one lazy item, so they scroll
                // together as a single block. The music link does nothing when musicaNica is
                // empty, because firstOrNull returns null.
                item {
                    SectionHeaderRow("Secciones", "Ver todas") {
                        onNavigateSection(SECTION_MAS)
                    }
                    LazyRow(
                        modifier = Modifier.padding(top = 10.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // Chips come from `sections`, so only non-empty content lists get a chip.
                        // Each chip passes its route as the section id and is never shown as
                        // selected. Keys must be unique within the row, because Compose rejects
                        // duplicate lazy keys.
                        items(home.sections, key = { it.id }) { section ->
                            ElevatedFilterChip(
                                selected = false,
                                onClick = { onNavigateSection(section.id) },
                                label = { Text(section.title) },
                                shape = RoundedCornerShape(50.dp)
                            )
                        }
                    }
                    // Opens the first station of the loaded home data.
                    Text(
                        "Música",
                        color = CatedralOrange,
                        modifier = Modifier.clickable { home.musicaNica.firstOrNull()?.let { onOpenMusica(it.id) } }
                    )
                }

                // The events item is added only when there are events. It receives the whole home
                // data and both the event and section callbacks.
                if (home.eventos.isNotEmpty()) {
                    inicioEventosItem(home, onOpenEvento, onNavigateSection)
                }

                item {
                    SectionHeaderRow("Galería reciente", "Ver galería") {
                        onNavigateSection(SECTION_GALERIA)
                    }
                    LazyRow(
                        modifier = Modifier.padding(top = 10.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // At most ten thumbnails are shown. For example, 25 gallery images yield
                        // the first ten, and a tap opens the gallery entry by its id. Ids among
                        // those ten must be distinct, because they serve as lazy keys.
                        items(home.galerias.take(10), key = { it.id }) { image ->
                            AsyncImage(
                                model = image.image,
                                contentDescription = image.title,
                                modifier = Modifier
                                    .width(140.dp)
                                    .height(140.dp)
                                    .clip(RoundedCornerShape(16.dp))
                                    .clickable { onOpenGaleria(image.id) },
                                contentScale = ContentScale.Crop
                            )
                        }
                    }
                }

                // This footer card sits before the blog items, so the blog posts fill the end of
                // the feed below it.
                item {
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(containerColor = DarkPanelSoft),
                        shape = RoundedCornerShape(20.dp)
                    ) {
                        Column(Modifier.padding(16.dp)) {
                            Text(
                                "portal.example",
                                fontWeight = FontWeight.Bold,
                                color = CatedralOrange
                            )
                            Text(
                                "Música, fe y comunidad en Mocoa. App nativa Material 3 con capa offline.",
                                color = TextMuted,
                                modifier = Modifier.padding(top = 6.dp)
                            )
                            Row(
                                modifier = Modifier.padding(top = 12.dp),
                                horizontalArrangement = Arrangement.spacedBy(12.dp)
                            ) {
                                Text(
                                    "Contacto",
                                    color = CatedralOrange,
                                    modifier = Modifier.clickable { onNavigateSection(SECTION_CONTACTO) }
                                )
                                Text(
                                    "Galería",
                                    color = CatedralOrange,
                                    modifier = Modifier.clickable { onNavigateSection(SECTION_GALERIA) }
                                )
                            }
                        }
                    }
                }

                // Every blog post is listed with no limit, keyed by post id. The keyed items
                // follow the unkeyed items above, which get Compose's default positional keys.
                items(home.blog, key = { it.id }) { post ->
                    BlogGlassCard(post = post, onClick = { onOpenBlog(post.id) })
                }
            }
        }
    }
}

/**
 * A title on the left and an action label on the right, pushed apart by SpaceBetween. Only the
 * action label responds to taps.
 */
@Composable
internal fun SectionHeaderRow(
    title: String,
    actionLabel: String,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            title,
            color = CatedralWhite,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold
        )
        Text(
            actionLabel,
            modifier = Modifier.clickable(onClick = onClick),
            color = CatedralOrange,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

// Routes the home screen's links open; each is a route of the NavHost in CatedralNavGraph. The
// global search is where every section is listed together.
internal const val SECTION_MAS = "search"
internal const val SECTION_GALERIA = "galeria"
/**
 * The address is URL-encoded into the web route's `url` argument. Uri.encode escapes ':' and '/',
 * so the whole address stays one query value instead of adding path segments. This needs a runtime
 * call, which is why the value can't be const.
 */
internal val SECTION_CONTACTO = "web?url=" + Uri.encode("https://app-home.example/contacto/")

/**
 * `id` is the route handed to onNavigateSection when the chip is tapped, and `title` is the chip's
 * label.
 */
internal data class HomeSection(val id: String, val title: String)

/** The home's content sections that hold items, each named by its tab's route and label. */
internal val HomeResponseDto.sections: List<HomeSection>
    get() = listOf(OfficialSection.MusicaNica to musicaNica, OfficialSection.Galeria to galerias, OfficialSection.Eventos to eventos, OfficialSection.Blog to blog)
        .filter { it.second.isNotEmpty() }
        .map { (tab, _) -> HomeSection(tab.route, tab.label) }

/** A blog post card: image, first category, title and excerpt; the whole card is tappable. */
@Composable
private fun BlogGlassCard(post: PostSummaryDto, onClick: () -> Unit) {
    // The card itself takes the click, so a tap on the image or any of the texts opens the post.
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        colors = CardDefaults.cardColors(containerColor = DarkGlass),
        shape = RoundedCornerShape(20.dp)
    ) {
        // The image has a fixed 170 dp height, so cards line up whatever the source image size.
        CatedralAsyncImage(post.image, post.title, Modifier.fillMaxWidth().height(170.dp))
        Column(Modifier.padding(14.dp)) {
            // Only the first category is shown, in upper case. When the post has no categories,
            // the label is left out and no space is reserved.
            post.categories.firstOrNull()?.let { Text(it.name.uppercase(), color = CatedralOrange, fontSize = 11.sp, fontWeight = FontWeight.Bold) }
            // Title and excerpt are each capped at two lines with an ellipsis, which keeps long
            // posts from stretching the card.
            Text(post.title, color = CatedralWhite, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text(post.excerpt, color = TextMuted, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}
