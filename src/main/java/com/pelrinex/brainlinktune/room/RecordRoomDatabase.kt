/*
 * Declares the Room database holding RecordModel rows and registers RoomBrainConverters for their
 * list columns. The companion hands out one process-wide instance, built on first request and
 * reused after that.
 */
package com.pelrinex.brainlinktune.room

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

@Database(entities = [RecordModel::class], version = 1, exportSchema = false)
@TypeConverters(RoomBrainConverters::class)
abstract class RecordRoomDatabase : RoomDatabase() {

    abstract fun recordDao(): RecordDao

    companion object {
        // Shared database instance, created lazily on first use.
        @Volatile
        private var INSTANCE: RecordRoomDatabase? = null

        fun getDatabase(context: Context): RecordRoomDatabase {
            // Checking before locking lets calls after the first return without taking the lock.
            if (INSTANCE == null) {
                synchronized(this) {
                    // The re-check inside the lock makes two threads that both saw null build only
                    // one database. The application context is used so the instance does not hold
                    // on to the caller's activity.
                    INSTANCE = INSTANCE ?: Room.databaseBuilder(
                        context.applicationContext,
                        RecordRoomDatabase::class.java,
                        "record_database"
                    ).build()
                }
            }
            return INSTANCE!!
        }
    }
}
