/*
 * Renders the blog's paged post list and the detail view of a single article. BlogScreen reads the
 * view model's blog state and keeps the chosen category and search text locally. Every category
 * pick, keystroke, pull-to-refresh or retry calls loadBlog with both current values, so the two
 * filters always combine. BlogDetailScreen loads one article per id through getBlogDetail and
 * records a view on success. It then shows the article, its related posts and a fullscreen
 * gallery, which opens whenever the shared lightbox holder gets a photo list and start index.
 */
package com.jaldeza.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.jaldeza.app.data.remote.dto.BlogDetailDto
import com.jaldeza.app.data.remote.dto.CategoryDto
import com.jaldeza.app.ui.components.FullscreenPhotoGalleryDialog
import com.jaldeza.app.ui.components.LightboxPhoto
import com.jaldeza.app.ui.components.WordPressHtmlParser
import com.jaldeza.app.ui.theme.CatedralBlack
import com.jaldeza.app.ui.theme.CatedralDivider
import com.jaldeza.app.ui.theme.CatedralOrange
import com.jaldeza.app.ui.theme.CatedralWhite
import com.jaldeza.app.ui.viewmodel.MainViewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BlogScreen(viewModel: MainViewModel, onOpenPost: (Int) -> Unit) {

    // The State object is kept alongside its delegated value because BlogLoadMoreItem is given the
    // State itself, not a value captured during this composition.
    val blogState = viewModel.blog.collectAsState()
    val state by blogState

    // Category 0 means no category filter; it is also what the "Todas" chip sends, so that chip is
    // highlighted while this is 0.
    var selectedCategory by remember { mutableIntStateOf(0) } // 0 = todas
    // Each edit to the search field calls loadBlog at once with the current category, so every
    // keystroke starts a load.
    var searchQuery by remember { mutableStateOf("") }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(CatedralBlack)
    ) {

        // ── Search bar ────────────────────────────────────────────────────────
        OutlinedTextField(
            value = searchQuery,
            onValueChange = {
                searchQuery = it
                viewModel.loadBlog(selectedCategory, it)
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 10.dp),
            placeholder = { Text("Buscar") },
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = CatedralWhite,
                unfocusedTextColor = CatedralWhite,
                focusedBorderColor = CatedralOrange,
                unfocusedBorderColor = CatedralDivider
            )
        )

        // ── Category chips (scrollable) ───────────────────────────────────────
        val categories = state.data?.categories.orEmpty()
        // Categories come from the loaded data, so no chips appear before the first successful
        // load, but the remembered selection is still applied to later loads.
        if (categories.isNotEmpty()) {
            // A new category keeps the current search text, so choosing a category filters the
            // results of the current search.
            BlogCategoryRow(
                categories = categories,
                selectedCategory = selectedCategory,
                onSelect = { catId ->
                    selectedCategory = catId
                    viewModel.loadBlog(catId, searchQuery)
                }
            )
        }

        // ── Lista paginada ────────────────────────────────────────────────────
        PullToRefreshBox(
            isRefreshing = state.isRefreshing,
            onRefresh = {
                viewModel.loadBlog(selectedCategory, searchQuery, true)
            },
            modifier = Modifier.fillMaxSize()
        ) {
            // Falls back to an empty list when no data has arrived, which routes the null-data
            // case to the empty branch below once loading stops.
            val posts = state.data?.posts.orEmpty()
            when {
                // The spinner appears only on the very first load; on later reloads the old posts
                // stay visible and only the pull-to-refresh indicator shows activity.
                state.loading && state.data == null -> {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator(color = CatedralOrange)
                    }
                }
                // Reached both when a load succeeded with zero posts and when it ended with no
                // data. The message is picked by whether state.error is set.
                posts.isEmpty() -> {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(24.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(
                                text = if (state.error != null) "No se pudo cargar el blog" else "Sin publicaciones disponibles",
                                color = CatedralWhite,
                                fontWeight = FontWeight.Bold
                            )
                            Spacer(modifier = Modifier.height(12.dp))
                            // The retry button sends the same third argument, true, as
                            // pull-to-refresh, so both go through the same refresh path.
                            Button(
                                onClick = { viewModel.loadBlog(selectedCategory, searchQuery, true) },
                                colors = ButtonDefaults.buttonColors(containerColor = CatedralOrange)
                            ) {
                                Text("Reintentar")
                            }
                        }
                    }
                }
                else -> {
                    // Decides whether to show the trailing load-more item: page 2 of 5 gives true
                    // and page 5 of 5 gives false. The null check guards the !! reads that follow.
                    val hasMore = state.data != null && state.data!!.pagination.page < state.data!!.pagination.totalPages
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // Post ids serve as keys, so they must be unique across every page in the
                        // list, because LazyColumn rejects duplicate keys.
                        items(posts.size, key = { posts[it].id }) { i ->
                            val post = posts[i]
                            androidx.compose.material3.Text(
                                text = post.title,
                                modifier = Modifier.clickable { onOpenPost(post.id) }
                            )
                        }
                        if (hasMore) {
                            // Added as the last list item and only while more pages remain, so it
                            // is composed only after the user scrolls to the end.
                            item { BlogLoadMoreItem(posts, viewModel, blogState) }
                        }
                    }
                }
            }
        }
    }
}

// ── Scrollable category row ───────────────────────────────────────────────────
@Composable
private fun BlogCategoryRow(
    categories: List<CategoryDto>,
    selectedCategory: Int,
    onSelect: (Int) -> Unit
) {
    LazyRow(
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The fixed "Todas" chip comes first, has no key and always sends 0 through onSelect.
        item {
            Button(
                onClick = { onSelect(0) },
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (selectedCategory == 0) CatedralOrange else CatedralBlack
                )
            ) { Text("Todas") }
        }
        // Each chip is keyed by category id and is orange only when its id equals
        // selectedCategory, so at most one server chip is highlighted unless ids repeat.
        items(categories.size, key = { categories[it].id }) { i ->
            val cat = categories[i]
            Button(
                onClick = { onSelect(cat.id) },
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (selectedCategory == cat.id) CatedralOrange else CatedralBlack
                )
            ) { Text(cat.name) }
        }
    }
}

// ─────────────────────────────────────────────────────────────────────────────
// Detalle de blog
// ─────────────────────────────────────────────────────────────────────────────
@Composable
fun BlogDetailScreen(
    id: Int,
    viewModel: MainViewModel,
    onOpenLink: (String) -> Unit,
    onOpenPost: (Int) -> Unit,
    onBack: () -> Unit
) {
    // Null until the fetch succeeds. It is not cleared when id changes, so the previous article
    // stays on screen until the new one arrives.
    var detail by remember { mutableStateOf<BlogDetailDto?>(null) }
    // Tells a failed load apart from one still in progress; both leave detail null.
    var loadError by remember { mutableStateOf(false) }
    // The holder is passed as a MutableState so that BlogDetailItem can open the gallery by
    // writing a (photos, start index) pair. Null means the gallery is closed.
    val lightboxHolder = remember { mutableStateOf<Pair<List<LightboxPhoto>, Int>?>(null) }
    var lightboxState by lightboxHolder
    // Collected as state so the favorite flag recomputes whenever the favorites list changes.
    val favorites by viewModel.favorites.collectAsState()
    val ctx = LocalContext.current

    // Keyed on id, so opening a related post reruns the fetch for the new id. The error flag is
    // reset first so a new attempt shows the spinner again.
    LaunchedEffect(id) {
        loadError = false
        val result = viewModel.getBlogDetail(id)
        // The successful result is a pair whose first element is the article
        result.onSuccess { (d, _) ->
            detail = d
            // A view is tracked only on success, using the returned article's own id rather than
            // the requested one.
            viewModel.trackView("blog", d.id, d.title, d.image, d.url, "blog")
        }.onFailure { loadError = true }
    }

    val post = detail
    // While detail is null, only the error message or the spinner is drawn, and the early return
    // skips the rest of the screen.
    if (post == null) {
        Box(
            modifier = Modifier.fillMaxSize().background(CatedralBlack),
            contentAlignment = Alignment.Center
        ) {
            if (loadError) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("No se pudo cargar el art\u00edculo", color = CatedralWhite, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(12.dp))
                    OutlinedButton(onClick = onBack) { Text("Volver") }
                }
            } else {
                CircularProgressIndicator(color = CatedralOrange)
            }
        }
        return
    }
    // An item counts as a favorite only when both its type is "blog" and its id matches.
    val isFav = favorites.any { it.itemType == "blog" && it.itemId == post.id }
    // Image extraction reruns only when the HTML or the lead image changes, not on every
    // recomposition such as a favorites update.
    val allPhotos = remember(post.contentHtml, post.image) {
        WordPressHtmlParser.extractAllImageUrls(post.contentHtml, post.image)
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize().background(CatedralBlack),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // The whole article body is a single list item, with the related posts following it as
        // separate items.
        item { BlogDetailItem(post, allPhotos, onOpenLink, onBack, viewModel, ctx, isFav, lightboxHolder) }
        // ── Related posts ─────────────────────────────────────────────────────
        if (post.related.isNotEmpty()) {
            item { Text("Relacionados", color = CatedralWhite, fontWeight = FontWeight.Bold) }
            // Related posts are keyed by id, and tapping one calls onOpenPost with that id, which
            // lets the screen reload through the LaunchedEffect above.
            items(post.related.size, key = { post.related[it].id }) { i ->
                val rel = post.related[i]
                androidx.compose.material3.Text(
                    text = rel.title,
                    modifier = Modifier.clickable { onOpenPost(rel.id) }
                )
            }
        }
    }

    // ── Lightbox PhotoGalleryDialog ───────────────────────────────────────────
    lightboxState?.let { (photos, idx) ->
        FullscreenPhotoGalleryDialog(photos, idx, post.title) { lightboxState = null }
    }
}
