package com.jaldeza.app.data.repository

import com.jaldeza.app.data.remote.dto.EventDto
import kotlinx.coroutines.CoroutineScope

/**
 * Enriches a single [EventDto] through [EventScheduleResolver.enrichSingleEventFromWeb].
 * Used by [CatedralRepository.getEventoDetail].
 */
internal class EventDetailEnricher(private val raw: EventDto) {
    /**
     * The receiver scope is unused, so enrichment runs in the caller's coroutine.
     */
    suspend operator fun CoroutineScope.invoke(): EventDto {
        return EventScheduleResolver.enrichSingleEventFromWeb(raw)
    }
}
