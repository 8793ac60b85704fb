/*
 * Renders the footer row of a lazy blog list. It asks the view model for the next page as soon as
 * it is composed. It then shows either a spinner or a button that asks again, depending on the
 * loadingMore flag of the observed state.
 */
package com.jaldeza.app.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.jaldeza.app.data.remote.dto.BlogResponseDto
import com.jaldeza.app.data.remote.dto.PostSummaryDto
import com.jaldeza.app.ui.theme.CatedralOrange
import com.jaldeza.app.ui.viewmodel.MainViewModel
import com.jaldeza.app.ui.viewmodel.UiState

@Composable
internal fun LazyItemScope.BlogLoadMoreItem(
    posts: List<PostSummaryDto>,
    viewModel: MainViewModel,
    state: State<UiState<BlogResponseDto>>
) {
    // Requests the next page each time this footer is shown for a new post count.
    LaunchedEffect(posts.size) { viewModel.loadMoreBlog() }

    Box(
        Modifier.fillMaxWidth().padding(vertical = 12.dp),
        contentAlignment = Alignment.Center
    ) {
        // Reading state.value here subscribes this item to the state, so it recomposes and swaps
        // the spinner and button whenever loadingMore flips.
        if (state.value.loadingMore) {
            CircularProgressIndicator(
                Modifier.size(28.dp),
                color = CatedralOrange,
                strokeWidth = 2.5.dp
            )
        } else {
            // The effect above reruns only when posts.size changes, so while the count stays the
            // same and the footer stays on screen, this button is the only way to ask again.
            OutlinedButton(onClick = { viewModel.loadMoreBlog() }) {
                Text("Load more posts", style = MaterialTheme.typography.labelLarge)
            }
        }
    }
}
