/*
 * Declares Room queries over post_table that select by status and by the primary key iD. SQLite
 * matches column names regardless of case, so 'ID' and 'id' both name that key. The LiveData
 * queries emit again whenever the table changes, the List queries run on the caller's thread, and
 * the inserts, updates and deletes are suspend functions.
 */
package com.veldelix.database

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

@Dao
interface PostDAO {
    @Query("SELECT * FROM post_table WHERE status != 1")
    fun getAllPosts(): LiveData<List<Post>>

    @Query("SELECT * FROM post_table WHERE status == 1")
    fun getCurrentPosts(): LiveData<List<Post>>

    @Query("SELECT * FROM post_table WHERE ID = :id")
    fun getPostsByID(id: Int): LiveData<List<Post>>

    @Query("SELECT * FROM post_table WHERE id = :id")
    fun findPosts(id: Int): List<Post>

    @Query("SELECT * FROM post_table WHERE id = :id and status = 3")
    fun checkDownloadPosts(id: Int): List<Post>

    @Query("SELECT * FROM post_table WHERE id = :id and status = 4")
    fun checkFavoritePosts(id: Int): List<Post>

    @Query("SELECT * FROM post_table WHERE status = 5 AND id = :id")
    fun checkHistoryPosts(id: Int): List<Post>

    /**
     * Returns at most one row: the status-5 post with the highest key.
     */
    @Query("SELECT * FROM post_table WHERE status = 5 ORDER BY id DESC LIMIT 1")
    fun getAllHistoryPosts(): List<Post>

    @Query("SELECT * FROM post_table WHERE id = :id")
    fun onHistoryPosts(id: Int):  List<Post>

    /**
     * The same filter as getSavePosts, but with the newest key first.
     */
    @Query("SELECT * FROM post_table WHERE status = :s ORDER BY id DESC")
    fun getAllSavePosts(s: Int): LiveData<List<Post>>

    @Query("SELECT * FROM post_table WHERE status = :s ORDER BY id")
    fun getSavePosts(s: Int): LiveData<List<Post>>

    @Insert
    suspend fun insertPost(post: Post)

    @Update
    suspend fun updatePost(post: Post)

    @Delete
    suspend fun deletePost(post: Post)
}
