/*
 * Describes one notification feed entry decoded from JSON with kotlinx.serialization, where
 * @SerialName maps snake_case keys to camelCase properties.
 */
package com.jaldeza.app.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so missing keys still decode: an entry without them reads as
 * unread, "pending_sync", targeted at "all" and in the "general" category.
 */
@Serializable
data class NotificationFeedItemDto(
    val id: Int = 0,
    val title: String = "",
    val body: String = "",
    @SerialName("image_url") val imageUrl: String = "",
    val category: String = "general",
    @SerialName("deep_link") val deepLink: String = "",
    @SerialName("target_type") val targetType: String = "all",
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("delivery_status") val deliveryStatus: String = "pending_sync",
    @SerialName("is_read") val isRead: Boolean = false
)
