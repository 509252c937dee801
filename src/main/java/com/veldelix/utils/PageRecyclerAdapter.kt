/*
 * Shows numbered page buttons and tells listeners which page to load. pos holds the selected page
 * counted from 1 while adapter positions count from 0, so the row at position p is highlighted
 * when pos equals p+1, and each change broadcasts a local load_at_page intent whose page extra is
 * the 0-based index. Taps, onNextPage and onPreviousPage move the selection; setCountPage rebuilds
 * the labels and resetPage returns to page 1 without broadcasting.
 */
package com.veldelix.utils

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.res.ResourcesCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView

import com.veldelix.R

public class PageRecyclerAdapter(private val context: Context): RecyclerView.Adapter<PageRecyclerAdapter.ViewHolder>() {
    private var array = ArrayList<String>()
    private var pos = 1
    /**
     * While true, taps on page buttons are ignored; only the search overloads of setCountPage and
     * resetPage change it.
     */
    private var isSearch = false

    /**
     * Starts with a single page so the bar shows 1 before any count is set.
     */
    init {
        array.add("1")
    }

    class ViewHolder(viewItem: View) : RecyclerView.ViewHolder(viewItem) {
        var pageItem: TextView = viewItem.findViewById(R.id.chapter)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val view: View = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.page_grid_layout, viewGroup, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.pageItem.text = array[position]

        if (pos == position+1) {
            holder.itemView.background = ResourcesCompat.getDrawable(context.resources, R.drawable.custom_button_page_selected, null)
        }
        else {
            holder.itemView.background = ResourcesCompat.getDrawable(context.resources, R.drawable.custom_border_button_page, null)
        }

        holder.itemView.setOnClickListener {
            if (!isSearch) {
                if (isInternetAvailable(context)) {
                    // Tapping the page already selected does nothing; otherwise the full rebind
                    // clears the old highlight and the broadcast sends position, so the third
                    // button sends page 2.
                    if (pos != position+1) {
                        pos = position+1
                        notifyDataSetChanged()

                        val intent = Intent("load_at_page")
                        intent.putExtra("page", position)
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
                    }
                }
                else {
                    Toast.makeText(context, "Không có kết nối mạng", Toast.LENGTH_LONG).show()
                }
            }
        }

    }
    override fun getItemCount(): Int {
        return array.size
    }

    fun setCountPage(nums: Int) {
        array = arrayListOf<String>()
        // For nums 3 the labels become 1, 2 and 3; zero or less leaves the list empty because the
        // range is empty. pos keeps its value.
        for (i in 1..nums) {
            array.add("" + i)
        }

        notifyDataSetChanged()
    }

    fun setCountPage(nums: Int, search: Boolean) {
        array = arrayListOf<String>()
        for (i in 1..nums) {
            array.add("" + i)
        }
        this.isSearch = search

        notifyDataSetChanged()
    }

    fun onNextPage() {
        // Stops at the last page: from pos 4 of 5 it moves to 5 and broadcasts page 4.
        if (pos < itemCount) {
            pos ++
            notifyDataSetChanged()

            val intent = Intent("load_at_page")
            intent.putExtra("page", pos-1)
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        }
    }

    fun onPreviousPage() {
        // Stops at the first page: from pos 2 it moves to 1 and broadcasts page 0.
        if (pos > 1) {
            pos --
            notifyDataSetChanged()

            val intent = Intent("load_at_page")
            intent.putExtra("page", pos-1)
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        }
    }

    fun resetPage() {
        pos = 1
        notifyDataSetChanged()
    }

    fun resetPage(search: Boolean) {
        this.isSearch = search
        pos = 1
        notifyDataSetChanged()
    }
}
