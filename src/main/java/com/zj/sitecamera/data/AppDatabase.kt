/*
 * Keeps one process-wide Room database for the locations table, built on the first get call and
 * then reused by every caller.
 */
package com.zj.sitecamera.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [LocationEntity::class], version = 2, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun locationDao(): LocationDao

    companion object {
        @Volatile private var INSTANCE: AppDatabase? = null

        /**
         * The second null check inside the lock stops two racing threads from both building an
         * instance; a version bump with no migration drops and rebuilds the table.
         */
        fun get(context: Context): AppDatabase = INSTANCE ?: synchronized(this) {
            INSTANCE ?: Room.databaseBuilder(
                context.applicationContext, AppDatabase::class.java, "site_camera.db"
            ).fallbackToDestructiveMigration().build().also { INSTANCE = it }
        }
    }
}
