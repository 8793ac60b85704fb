package com.jaldeza.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Respuesta con listas de eventos.
 */
@Serializable
data class EventosResponseDto(

    /**
     * Eventos futuros (upcoming).
     */
    val upcoming: List<EventDto> = emptyList(),

    /**
     * Eventos finalizados (finished).
     */
    val finished: List<EventDto> = emptyList(),

    /**
     * Items (items).
     */
    val items: List<EventDto> = emptyList()
)
