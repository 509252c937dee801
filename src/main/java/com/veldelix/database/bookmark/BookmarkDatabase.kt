/*
 * Lazily builds one Room database, bookmark_database, holding only Bookmark, and returns that
 * instance from every later getInstance call.
 */
package com.veldelix.database.bookmark

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [Bookmark::class], version = 1)
abstract class BookmarkDatabase : RoomDatabase() {
    abstract fun bookmarkDAO(): BookmarkDAO


    companion object {
        private var instance: BookmarkDatabase? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context?): BookmarkDatabase? {
            if (instance == null) {
                instance = Room.databaseBuilder(
                    context!!,
                    BookmarkDatabase::class.java,
                    "bookmark_database"
                )
                    .addCallback(bookmarkCallback)
                    .allowMainThreadQueries()
                    .build()
            }
            return instance
        }

        private val bookmarkCallback: RoomDatabase.Callback = object : RoomDatabase.Callback() {
        }
    }
}
