/*
 * Wraps a click callback so that invoking it passes this event's id to onOpenEvento.
 */
package com.jaldeza.app.ui.screens

import com.jaldeza.app.data.remote.dto.EventDto

private class EventoClickAction(
    private val onOpenEvento: (Int) -> Unit,
    private val ev: EventDto,
) : () -> Unit {
    override fun invoke() {
        onOpenEvento(ev.id)
    }
}
