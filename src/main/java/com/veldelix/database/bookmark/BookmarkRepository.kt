/*
 * Takes the DAO from the shared bookmark database once and forwards calls: lookups run on the
 * caller's thread, while insert and update launch in GlobalScope and return before the write
 * finishes.
 */
package com.veldelix.database.bookmark

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class BookmarkRepository(context: Context?) {
    private val bookmarkDAO: BookmarkDAO?

    init {
            // A null context works only if the database was already built by an earlier call.
            var db = BookmarkDatabase.getInstance(context)
            bookmarkDAO = db!!.bookmarkDAO()
    }

    fun getBookmarkByID(id: Int): List<Bookmark> {
        return bookmarkDAO!!.getBookmarkByID(id)
    }

    fun getAudioBookNotFull(): List<Bookmark> {
        return bookmarkDAO!!.getAudioBookNotFull()
    }

    fun insertBookmark(bookmark: Bookmark) {
        GlobalScope.launch(Dispatchers.IO) {
            bookmarkDAO!!.insertBookmark(bookmark)
        }
    }

    fun updateBookmark(bookmark: Bookmark) {
        GlobalScope.launch {
            bookmarkDAO!!.updateBookmark(bookmark)
        }
    }

}
