/*
 * Carries one blog post's full details, including HTML body, categories and related summaries, as
 * decoded serialized data.
 */
package com.jaldeza.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization fills absent keys with zero, empty text
 * or empty lists instead of failing.
 */
@Serializable
data class BlogDetailDto(
    val id: Int = 0,
    val slug: String = "",
    val title: String = "",
    val excerpt: String = "",
    val date: String = "",
    val image: String = "",
    val url: String = "",
    val author: String = "",
    val categories: List<CategoryDto> = emptyList(),
    val contentHtml: String = "",
    val related: List<PostSummaryDto> = emptyList(),
)
