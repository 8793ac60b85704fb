/*
 * Reads, writes and deletes cached section rows by key, and putCache replaces any row that has the
 * same key.
 */
package com.jaldeza.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface CacheDao {
    /**
     * Deletes every key that starts with prefix, so the prefix "home" also removes "homepage".
     */
    @Query("DELETE FROM cached_sections WHERE cacheKey LIKE :prefix || '%'")
    suspend fun clearByPrefix(prefix: String)

    @Query("DELETE FROM cached_sections")
    suspend fun clearAll()

    @Query("SELECT * FROM cached_sections WHERE cacheKey = :key LIMIT 1")
    suspend fun getCache(key: String): CachedSectionEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putCache(entity: CachedSectionEntity)
}
