/*
 * Decoded blog payload of posts, categories and paging, where missing fields default to empty
 * lists or PaginationDto().
 */
package com.jaldeza.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class BlogResponseDto(
    val posts: List<PostSummaryDto> = emptyList(),
    val categories: List<CategoryDto> = emptyList(),
    val pagination: PaginationDto = PaginationDto()
)
