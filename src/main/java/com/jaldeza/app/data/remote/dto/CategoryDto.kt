/*
 * Serializable blog category, where missing fields decode as zero or empty strings.
 */
package com.jaldeza.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class CategoryDto(
    val id: Int = 0,
    val name: String = "",
    val slug: String = "",
    val count: Int = 0
)
