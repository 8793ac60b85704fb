/*
 * Identifies a visited item by itemType and itemId, and visitedAt orders HistoryDao.getRecent with
 * the newest first.
 */
package com.jaldeza.app.data.local

import androidx.room.Entity

@Entity(tableName = "history", primaryKeys = ["itemType", "itemId"])
data class HistoryEntity(
    val itemType: String,
    val itemId: Int,
    val title: String,
    val image: String,
    val url: String,
    val visitedAt: Long
)
