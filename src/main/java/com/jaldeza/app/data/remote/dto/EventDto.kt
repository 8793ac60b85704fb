/*
 * Holds one event record decoded by kotlinx.serialization, keeping date, time and price as plain
 * strings.
 */
package com.jaldeza.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent keys decode to empty strings, false, an empty list, or
 * status upcoming.
 */
@Serializable
data class EventDto(
    val id: Int = 0,
    val slug: String = "",
    val title: String = "",
    val date: String = "",
    val time: String = "",
    val venue: String = "",
    val city: String = "",
    val price: String = "",
    val ticketUrl: String = "",
    val mapUrl: String = "",
    val flyer: String = "",
    val status: String = "upcoming",
    val url: String = "",
    val excerpt: String = "",
    val contentHtml: String = "",
    val isOnline: Boolean = false,
    val bands: List<String> = emptyList()
)
