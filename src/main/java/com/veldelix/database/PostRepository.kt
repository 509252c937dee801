/*
 * Wraps the post DAO from the shared post database. Each write starts its own GlobalScope
 * coroutine and returns at once, so callers get no result or error back, while reads return the
 * DAO's LiveData or list directly.
 */
package com.veldelix.database

import android.content.Context
import androidx.lifecycle.LiveData
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class PostRepository {
    private val context: Context
    private val postDAO: PostDAO

    constructor(context: Context) {
        var db = PostDatabase.getInstance(context)
        this.context = context
        // The `!!` asserts the database and its DAO are non-null, so construction throws if either
        // is missing.
        postDAO = db!!.postDAO()!!
    }

    fun insertPosts(
        post: Post,
        status: Int
    ) {
        // The status is set on the caller's own object before the insert is queued.
        post.status = status
        GlobalScope.launch {
            postDAO.insertPost(post)
        }
    }

    fun updatePosts(post: Post) {
        GlobalScope.launch {
            postDAO.updatePost(post)
        }
    }

    fun deletePost(post: Post) {
        GlobalScope.launch {
            postDAO.deletePost(post)
        }
    }

    fun getCurrentPosts(): LiveData<List<Post>> {
        return postDAO.getCurrentPosts()
    }

    fun getAllSavePosts(status: Int): LiveData<List<Post>> {
        return postDAO.getAllSavePosts(status)
    }

    fun checkFavoritePosts(id: Int): List<Post> {
        return postDAO.checkFavoritePosts(id)
    }

    fun onkHistoryPosts(id: Int): List<Post> {
        return postDAO.onHistoryPosts(id)
    }

    fun checkDownloadPosts(id: Int): List<Post> {
        return postDAO.checkDownloadPosts(id)
    }

    fun findPosts(id: Int): List<Post> {
        return postDAO.findPosts(id)
    }
}
