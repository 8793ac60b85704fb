/*
 * Holds one cached JSON payload per cacheKey, and a later write with the same key replaces it.
 */
package com.jaldeza.app.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "cached_sections")
data class CachedSectionEntity(
    @PrimaryKey val cacheKey: String,
    val jsonPayload: String,
    val updatedAt: Long
)
