/*
 * Holds one lazily built Room database, named post_database_v2, for the Post entity. getInstance
 * is synchronized, so concurrent first calls build only one instance. allowMainThreadQueries lets
 * the DAO's blocking List queries run on the main thread.
 */
package com.veldelix.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [Post::class], version = 1, exportSchema = false)
abstract class PostDatabase : RoomDatabase() {

    abstract fun postDAO(): PostDAO

    companion object {

        private var instance: PostDatabase? = null

        @Synchronized
        fun getInstance(context: Context?): PostDatabase? {
            if (instance == null) {
                // context is dereferenced only while building, so a null context throws on the
                // first call and is ignored after that.
                instance = Room.databaseBuilder(context!!,
                    PostDatabase::class.java, "post_database_v2")
                    .addCallback(postCallback)
                    .allowMainThreadQueries()
                    .build()
            }
            return instance
        }

        private val postCallback: RoomDatabase.Callback = object : RoomDatabase.Callback() {

        }
    }
}
