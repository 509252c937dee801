/*
 * Gives the UI access to one ChannelRepository built on the application context and forwards page
 * loads and searches to it, so both kinds of result arrive on the LiveData returned by
 * getAllPosts.
 */
package com.veldelix.database

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

class ChannelViewModel(application: Application): AndroidViewModel(application) {

    private val repository: ChannelRepository = ChannelRepository(application.applicationContext)

    fun getAllPosts(channel: String, type: Int): MutableLiveData<List<Post>> {
        return repository.getAllPosts(channel, type)
    }

    /**
     * The repository's page total, which a search resets to 1.
     */
    fun getPage(): MutableLiveData<Int> {
        return repository.count
    }

    fun loadPage(channel: String, index: Int, type: Int) {
        repository.getPosts(channel, index, type)
    }

    fun loadPageWithQuery(channel: String, query:String ) {
        repository.loadPageWithQuery(channel, query)
    }



}
