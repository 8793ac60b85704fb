/*
 * Defines the app's Room database over five tables and hands out one shared instance. Callers take
 * DAOs from the getInstance result, and Room generates their implementations. An older file is
 * upgraded step by step from version 1 to 2 and then 2 to 3. Each step adds one table with CREATE
 * TABLE IF NOT EXISTS, so it does not fail if that table already exists.
 */
package com.jaldeza.app.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Raising version requires a matching Migration in addMigrations. Without one, Room refuses to
 * open an older file because no fallback is configured. With exportSchema false, no schema file is
 * written.
 */
@Database(
    entities = [
        FavoriteEntity::class,
        HistoryEntity::class,
        CachedSectionEntity::class,
        PendingMusicPlayEntity::class,
        DeliveredNotificationEntity::class
    ],
    version = 3,
    exportSchema = false
)
abstract class CatedralDatabase : RoomDatabase() {
    abstract fun favoritesDao(): FavoritesDao
    abstract fun historyDao(): HistoryDao
    abstract fun cacheDao(): CacheDao
    abstract fun musicPlayQueueDao(): MusicPlayQueueDao
    abstract fun deliveredNotificationDao(): DeliveredNotificationDao

    companion object {
        @Volatile private var instance: CatedralDatabase? = null

        /**
         * These columns must match what Room derives from PendingMusicPlayEntity. Room checks the
         * schema after migrating and fails on any mismatch in name, type or nullability.
         */
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS pending_music_plays (
                        playSessionId TEXT NOT NULL PRIMARY KEY,
                        trackKey TEXT NOT NULL,
                        stationId INTEGER NOT NULL,
                        trackTitle TEXT NOT NULL,
                        artistName TEXT NOT NULL,
                        albumName TEXT NOT NULL,
                        audioUrl TEXT NOT NULL,
                        deviceId TEXT NOT NULL,
                        durationSec INTEGER NOT NULL,
                        listenedSec INTEGER NOT NULL,
                        positionSec INTEGER NOT NULL,
                        lastEvent TEXT NOT NULL,
                        completed INTEGER NOT NULL,
                        pauseCount INTEGER NOT NULL,
                        resumeCount INTEGER NOT NULL,
                        seekForwardCount INTEGER NOT NULL,
                        seekBackwardCount INTEGER NOT NULL,
                        startedAtMs INTEGER NOT NULL,
                        updatedAtMs INTEGER NOT NULL
                    )
                    """.trimIndent()
                )
            }
        }

        /**
         * Each column mirrors DeliveredNotificationEntity: the Int and Long fields become INTEGER,
         * the Strings become TEXT, and all are NOT NULL, as Room's post-migration check requires.
         */
        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS delivered_notifications (
                        notificationId INTEGER NOT NULL PRIMARY KEY,
                        title TEXT NOT NULL,
                        body TEXT NOT NULL,
                        imageUrl TEXT NOT NULL,
                        category TEXT NOT NULL,
                        deepLink TEXT NOT NULL,
                        createdAt TEXT NOT NULL,
                        deliveryStatus TEXT NOT NULL,
                        shownAtMs INTEGER NOT NULL,
                        readAtMs INTEGER NOT NULL
                    )
                    """.trimIndent()
                )
            }
        }

        /**
         * Uses double-checked locking. The first read skips the lock once the database exists, and
         * the second read inside synchronized stops two threads that both saw null from building
         * two databases. applicationContext keeps the singleton from holding on to an Activity.
         */
        fun getInstance(context: Context): CatedralDatabase {
            return instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    CatedralDatabase::class.java,
                    "catedral_musical.db"
                ).addMigrations(MIGRATION_1_2, MIGRATION_2_3).build().also { instance = it }
            }
        }
    }
}
