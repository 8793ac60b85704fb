/*
 * Records which notification ids have been shown, keeping each id once. It also lists the latest
 * ones and stamps them as read.
 */
package com.jaldeza.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface DeliveredNotificationDao {
    @Query("SELECT EXISTS(SELECT 1 FROM delivered_notifications WHERE notificationId = :id)")
    suspend fun isAlreadyShown(id: Int): Boolean

    /**
     * IGNORE keeps the first stored row for an id, so a repeated delivery leaves the original
     * shownAtMs and readAtMs untouched.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertIfAbsent(item: DeliveredNotificationEntity)

    /**
     * createdAt is TEXT, so it sorts as a string, and shownAtMs only orders rows whose createdAt
     * values are equal.
     */
    @Query(
        """
        SELECT * FROM delivered_notifications
        ORDER BY createdAt DESC, shownAtMs DESC
        LIMIT :limit
        """
    )
    suspend fun getRecent(limit: Int = 50): List<DeliveredNotificationEntity>

    /**
     * Changes nothing if no row has this id.
     */
    @Query("UPDATE delivered_notifications SET readAtMs = :readAtMs WHERE notificationId = :id")
    suspend fun markRead(id: Int, readAtMs: Long)
}
