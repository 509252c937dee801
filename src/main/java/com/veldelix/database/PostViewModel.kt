/*
 * Holds one PostRepository built from the application context and exposes only its two LiveData
 * queries, so observers get updates while the view model stores no post data itself.
 */
package com.veldelix.database

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData

class PostViewModel : AndroidViewModel{
    private val repository: PostRepository

    public fun getCurrentPosts(): LiveData<List<Post>> {
        return repository.getCurrentPosts()
    }

    fun getAllSavePosts(status: Int): LiveData<List<Post>> {
        return repository.getAllSavePosts(status)
    }

    constructor(application: Application) : super(application) {
        repository = PostRepository(application.applicationContext)
    }


}
