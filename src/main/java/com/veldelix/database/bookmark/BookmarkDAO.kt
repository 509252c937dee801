/*
 * Room access to Bookmark: suspend writes, blocking list queries, and LiveData from getAllBookmark
 * that Room re-emits when the table changes.
 */
package com.veldelix.database.bookmark

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface BookmarkDAO {

    @Insert
    suspend fun insertBookmark(bookmark: Bookmark)

    /**
     * Rows are matched by the primary key iD, so an object still at iD 0 changes nothing.
     */
    @Update(onConflict = OnConflictStrategy.REPLACE)
    suspend fun updateBookmark(bookmark: Bookmark)

    @Query("SELECT * FROM Bookmark WHERE pID = :id")
    fun getBookmarkByID(id: Int): List<Bookmark>

    @Query("SELECT * FROM Bookmark WHERE isFull = 0")
    fun getAudioBookNotFull(): List<Bookmark>

    @Query("SELECT * FROM Bookmark")
    fun getAllBookmark(): LiveData<List<Bookmark>>

    @Query("SELECT * FROM Bookmark")
    fun getBookmarks(): List<Bookmark>

}
