/*
 * Holds pending play sessions keyed by playSessionId. upsert stores or overwrites a session,
 * getPending reads batches, and deleteBySessionIds removes the listed sessions.
 */
package com.jaldeza.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface MusicPlayQueueDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(item: PendingMusicPlayEntity)

    @Query("SELECT COUNT(*) FROM pending_music_plays")
    suspend fun countPending(): Int

    /**
     * Returns at most limit rows, 30 by default, starting with the least recently updated
     * sessions.
     */
    @Query("SELECT * FROM pending_music_plays ORDER BY updatedAtMs ASC LIMIT :limit")
    suspend fun getPending(limit: Int = 30): List<PendingMusicPlayEntity>

    /**
     * Ids with no matching row are skipped, and an empty list deletes nothing.
     */
    @Query("DELETE FROM pending_music_plays WHERE playSessionId IN (:ids)")
    suspend fun deleteBySessionIds(ids: List<String>)
}
