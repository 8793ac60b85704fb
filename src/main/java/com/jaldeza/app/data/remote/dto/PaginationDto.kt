/*
 * Holds paging metadata; kotlinx.serialization fills absent fields with these defaults.
 */
package com.jaldeza.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class PaginationDto(
    val page: Int = 1,
    val perPage: Int = 0,
    val totalPages: Int = 1,
    val total: Int = 0,
)
