/*
 * Identifies a favorite by itemType together with itemId, so the same id can be saved once under
 * each type.
 */
package com.jaldeza.app.data.local

import androidx.room.Entity

@Entity(tableName = "favorites", primaryKeys = ["itemType", "itemId"])
data class FavoriteEntity(
    val itemType: String,
    val itemId: Int,
    val title: String,
    val image: String,
    val url: String,
    val savedAt: Long
)
