package com.veldelix

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** Steps the screen tests share: the way in from the app's start, and what a user reads or taps on a screen. */

/** Starts the app online, as a user does, and waits until the home tab shows its sections. */
fun openHome(): MainActivity {
    Phone.online()
    val main = Phone.launch()
    Phone.waitUntil("the home sections") { titleAt(main.findViewById(R.id.hot_recycler), 0) != null }
    return main
}

/** The row a list shows at [position], scrolled into view; null while the list doesn't have it. */
fun rowAt(list: RecyclerView, position: Int): View? {
    if (position >= (list.adapter?.itemCount ?: 0)) return null
    list.scrollToPosition(position)
    Phone.idle(50)
    return list.findViewHolderForAdapterPosition(position)?.itemView
}

/** The text of view [id] in the row at [position]; the book title by default. */
fun titleAt(list: RecyclerView, position: Int, id: Int = R.id.book_tile_id): String? =
    rowAt(list, position)?.findViewById<TextView>(id)?.text?.toString()?.takeIf { it.isNotEmpty() }

/** The titles of the whole list, in order. */
fun titles(list: RecyclerView, id: Int = R.id.book_tile_id): List<String?> =
    (0 until (list.adapter?.itemCount ?: 0)).map { titleAt(list, it, id) }

/** The visible view under [root] that shows exactly [text] (a button or a label with an onClick). */
fun viewWithText(root: View, text: String): View =
    find(root) { it is TextView && it.text.toString() == text && it.isShown }
        ?: throw AssertionError("nothing shows \"$text\"")

private fun find(view: View, test: (View) -> Boolean): View? {
    if (test(view)) return view
    if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), test)?.let { return it }
    return null
}
