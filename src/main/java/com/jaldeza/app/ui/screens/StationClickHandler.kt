/*
 * Zero-argument click callback that passes the captured station's id to onOpenMusica.
 */
package com.jaldeza.app.ui.screens

import com.jaldeza.app.data.remote.dto.StationDto

internal class StationClickHandler(
    private val onOpenMusica: (Int) -> Unit,
    private val station: StationDto,
) : () -> Unit {
    override fun invoke() = onOpenMusica(station.id)
}
