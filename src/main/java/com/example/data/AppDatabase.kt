/*
 * Builds the app's Room database on first request and hands the same instance to every later
 * caller.
 */
package com.example.data

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [Document::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {

    abstract fun documentDao(): DocumentDao

    companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null

        fun getDatabase(context: Context): AppDatabase =
            INSTANCE ?: synchronized(this) {
                // Rechecked under the lock so that two threads that both saw null build only one
                // database.
                INSTANCE ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "documents.db")
                    .build()
                    .also { INSTANCE = it }
            }
    }
}
