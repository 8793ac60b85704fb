package com.jaldeza.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.jaldeza.app.data.remote.dto.GalleryDetailDto
import com.jaldeza.app.data.remote.dto.GalleryPhotoDto
import com.jaldeza.app.ui.components.CatedralAsyncImage

/** Contenido de `itemsIndexed(...)` en el detalle del álbum: miniatura que selecciona la foto al pulsarla. */
internal fun GalleryPhotoGridItem(
    items: List<GalleryPhotoDto>,
    album: GalleryDetailDto,
    selectedIndex: MutableState<Int?>
): @Composable LazyGridItemScope.(Int) -> Unit = { index ->
    val photo = items[index]
    CatedralAsyncImage(
        url = photo.url,
        contentDescription = photo.caption.ifBlank { album.title },
        modifier = Modifier
            .aspectRatio(1f)
            .clip(RoundedCornerShape(6.dp))
            .clickable { selectedIndex.value = index },
        contentScale = ContentScale.Crop,
        showLoadingSpinner = false
    )
}
