package com.veldelix

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Asks the screen for the next comment page once the last comment shows. isLoadMore is cleared
 * here and set again by the next "comment_loadmore", so one page is asked for at a time.
 */
class LoadMoreScrollListener(private val layoutManager: LinearLayoutManager, private val activity: PostInfoActivity) :
    RecyclerView.OnScrollListener() {

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        if (activity.isLoadMore && layoutManager.findLastVisibleItemPosition() == layoutManager.itemCount - 1) {
            activity.isLoadMore = false
            activity.loadMore()
        }
    }
}
