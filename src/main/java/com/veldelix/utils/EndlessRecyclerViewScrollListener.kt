/*
 * Asks for more data from scroll events whenever the last visible row nears the end of the list.
 * There is no loading flag, so onLoadMore can fire on several scroll events in a row. The layout
 * manager must be a LinearLayoutManager.
 */
package com.veldelix.utils

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

abstract class EndlessRecyclerViewScrollListener protected constructor(

        private val mLayoutManager: RecyclerView.LayoutManager

) : RecyclerView.OnScrollListener() {

    abstract fun onLoadMore()

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        val totalItemCount = mLayoutManager.itemCount
        val lastVisibleItemPosition = (mLayoutManager as LinearLayoutManager)
                .findLastVisibleItemPosition()
        // Load more once the last visible item is within 12 items of the end.
        if (lastVisibleItemPosition + 12 > totalItemCount) {
            // With 40 items, last visible position 28 gives 40, which is not above 40, so nothing
            // loads; position 29 gives 41 and loads.
            onLoadMore()
        }
    }
}
