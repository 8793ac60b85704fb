/*
 * Lists, checks, adds and removes favorites by type and id, and getAll returns the newest savedAt
 * first.
 */
package com.jaldeza.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface FavoritesDao {
    @Query("SELECT * FROM favorites ORDER BY savedAt DESC")
    suspend fun getAll(): List<FavoriteEntity>

    @Query("SELECT EXISTS(SELECT 1 FROM favorites WHERE itemType = :type AND itemId = :id)")
    suspend fun isFavorite(type: String, id: Int): Boolean

    /**
     * Saving a type and id that already exist replaces the row, so its new savedAt moves it to the
     * top of getAll.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(item: FavoriteEntity)

    @Query("DELETE FROM favorites WHERE itemType = :type AND itemId = :id")
    suspend fun delete(type: String, id: Int)
}
