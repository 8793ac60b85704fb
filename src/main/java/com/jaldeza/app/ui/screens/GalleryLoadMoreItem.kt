/*
 * Builds the last cell of the galleries grid, which asks the view model for more albums both on
 * its own and when tapped. The effect is keyed on the current album count, and the observed
 * loadingMore flag switches the cell between a spinner and a button.
 */
package com.jaldeza.app.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jaldeza.app.data.remote.dto.GaleriasResponseDto
import com.jaldeza.app.ui.theme.CatedralWhite
import com.jaldeza.app.ui.theme.CatedralOrange
import com.jaldeza.app.ui.viewmodel.MainViewModel
import com.jaldeza.app.ui.viewmodel.UiState

/** Último elemento de la cuadrícula de galerías: carga más álbumes al mostrarse o al pulsar el botón. */
internal fun GalleryLoadMoreItem(
    data: GaleriasResponseDto,
    viewModel: MainViewModel,
    state: State<UiState<GaleriasResponseDto>>
): @Composable LazyGridItemScope.() -> Unit = {
    LaunchedEffect(data.albums.size) {
        // Because the key is data.albums.size, this runs again only when the count changes (for
        // example, 20 to 40 after a page arrives). Recomposing with the same count does not send
        // another request.
        viewModel.loadMoreGalerias()
    }
    Box(
        modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
        contentAlignment = Alignment.Center) {
        // Reading state.value here makes this Box recompose when loadingMore changes.
        if (state.value.loadingMore) {
            CircularProgressIndicator(
                modifier = Modifier.size(28.dp),
                color = CatedralOrange,
                strokeWidth = 2.5.dp
            )
        } else {
            // Gives a manual retry that appears whenever no load is in progress.
            OutlinedButton(onClick = { viewModel.loadMoreGalerias() }) {
                Text("Cargar más", color = CatedralWhite)
            }
        }
    }
}
