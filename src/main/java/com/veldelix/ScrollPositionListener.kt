/*
 * Watches scroll state changes on the comment list and asks InputMethodManager to hide the soft
 * keyboard for the list's window.
 */
package com.veldelix

import android.content.Context
import android.view.inputmethod.InputMethodManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Hides the keyboard of the comment box once the user drags the comment list.
 */
class ScrollPositionListener(private val layoutManager: LinearLayoutManager, private val activity: PostInfoActivity) :
    RecyclerView.OnScrollListener() {

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        // Acts only when a drag begins and the list has rows, so settling, idle or an empty list
        // leave the keyboard open.
        if (newState == RecyclerView.SCROLL_STATE_DRAGGING && layoutManager.itemCount > 0) {
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(recyclerView.windowToken, 0)
        }
    }
}
