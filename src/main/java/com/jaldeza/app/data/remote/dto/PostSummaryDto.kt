/*
 * Describes one post summary that kotlinx.serialization can encode and decode.
 */
package com.jaldeza.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so fields missing from the input decode as zero, empty or
 * emptyList.
 */
@Serializable
data class PostSummaryDto(
    val id: Int = 0,
    val slug: String = "",
    val title: String = "",
    val excerpt: String = "",
    val date: String = "",
    val image: String = "",
    val url: String = "",
    val author: String = "",
    val categories: List<CategoryDto> = emptyList(),
    val count: Int = 0
)
