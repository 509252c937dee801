/*
 * Fills a search view's suggestion rows from a cursor, inflating one layout per row and writing
 * the "query" column into its text view. Flags of 0 mean the adapter neither requeries nor
 * observes the cursor, so the caller must swap in a new cursor to refresh the rows.
 */
package com.veldelix.utils

import android.content.Context
import android.database.Cursor
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.cursoradapter.widget.CursorAdapter

import com.veldelix.R

class SearchSuggestionsAdapter(context: Context, c: Cursor?) :
    CursorAdapter(context, c, 0) {
    private val cursorInflater: LayoutInflater

    init {
        cursorInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    override fun newView(context: Context, cursor: Cursor, parent: ViewGroup): View {
        return cursorInflater.inflate(R.layout.search_view_suggestions, parent, false)
    }

    override fun bindView(view: View, context: Context, cursor: Cursor) {
        val tvBody: TextView = view.findViewById<TextView>(R.id.query)
        // The cursor must have a "query" column; a null value leaves the row's text empty.
        val body: String? = cursor.getString(cursor.getColumnIndex("query"))
        tvBody.text = body
    }
}
