/*
 * Exposes the post slices from one HomeRepository built with the application context, so every
 * section shares the list read when this ViewModel was created. Each getter calls the repository
 * again and returns a new holder, so two calls yield two separate holders to observe.
 */
package com.veldelix.database

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

class HomeViewModel(application: Application): AndroidViewModel(application) {


    private val repository: HomeRepository = HomeRepository(application.applicationContext)

    fun getPopularPosts(): LiveData<List<Post>> {
        return repository.popularPosts()
    }

    fun getTopRatePosts (): LiveData<List<Post>> {
        return repository.topRatePosts()
    }

    fun getMaPosts (): LiveData<List<Post>> {
        return repository.maPosts()
    }

    fun getTienPosts (): LiveData<List<Post>> {
        return repository.tienPosts()
    }

    fun getNewPosts(): LiveData<List<Post>> {
        return repository.newPosts()
    }

    fun getHotPosts(): MutableLiveData<List<Post>> {
        return repository.getHotPosts()
    }

    fun getHeaderPosts(): LiveData<List<Post>> {
        return repository.getHeaderPosts()
    }
}
