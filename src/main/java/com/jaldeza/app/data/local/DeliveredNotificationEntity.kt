/*
 * Holds one row per notification id, with every field non-null to match the table MIGRATION_2_3
 * creates. readAtMs is later overwritten by markRead.
 */
package com.jaldeza.app.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "delivered_notifications")
data class DeliveredNotificationEntity(
    @PrimaryKey val notificationId: Int,
    val title: String,
    val body: String,
    val imageUrl: String,
    val category: String,
    val deepLink: String,
    val createdAt: String,
    val deliveryStatus: String,
    val shownAtMs: Long,
    val readAtMs: Long
)
