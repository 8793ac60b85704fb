package com.jaldeza.app.ui.screens

import com.jaldeza.app.data.remote.dto.PostSummaryDto

/** Acción de clic: abre el álbum de la galería. */
internal class GalleryOpenAlbumAction(
    private val onOpenAlbum: (Int) -> Unit,
    private val album: PostSummaryDto
) : () -> Unit {
    override fun invoke() {
        // Only the album id is forwarded; the rest of the summary stays here.
        onOpenAlbum(album.id)
    }
}
