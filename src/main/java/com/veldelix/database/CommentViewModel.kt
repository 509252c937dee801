/*
 * Passes comment requests straight to one CommentRepository created with the application context,
 * so getComments and loadMoreCommnent feed the same list and count holders, and each fetch
 * replaces what observers see.
 */
package com.veldelix.database

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.veldelix.utils.Comment

class CommentViewModel(application: Application): AndroidViewModel(application) {

    private val repository: CommentRepository = CommentRepository(application.applicationContext)

    fun getComments (id: Int, offset: Int): MutableLiveData<List<Comment>> {
        return repository.getComments(id, offset)
    }

    fun loadMoreCommnent (id: Int, offset: Int) {
        return repository.getCommentList(id, offset)
    }

    fun getCountComment (): MutableLiveData<Int> {
        return repository.getCount()
    }
}
