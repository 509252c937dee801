/*
 * Forwards category requests from the UI to a CategoryRepository built on the application context,
 * so the repository and its LiveData last as long as this view model.
 */
package com.veldelix.database

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

class CategoryViewModel (application: Application): AndroidViewModel(application) {

    private val repository: CategoryRepository = CategoryRepository(application.applicationContext)

    fun getAllPosts(category: Int, type: Int): MutableLiveData<List<Post>> {
        return repository.getAllPosts(category, type)
    }

    fun getPage(): MutableLiveData<Int> {
        return repository.count
    }

    fun loadPage(category: Int, index: Int, type: Int) {
        repository.getPosts(category, index, type)
    }

}
