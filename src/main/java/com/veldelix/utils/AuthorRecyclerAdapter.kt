/*
 * Shows a list of authors as cards, each with the author's name and an icon picked by the author's
 * type. loadAuthorList swaps in a new list, sorts it by name and redraws the whole list. Tapping a
 * card checks for a connection and opens SearchActivity for that author with request code 1001.
 * Without a connection it shows a toast instead. The context given to the constructor must be an
 * Activity, because the click handler casts it to start the search.
 */
package com.veldelix.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.veldelix.R
import com.veldelix.SearchActivity
import com.veldelix.database.author.Author
import com.safedk.android.utils.Logger

class AuthorRecyclerAdapter(private val context: Context, private var authorList: List<Author>?) :
    RecyclerView.Adapter<AuthorRecyclerAdapter.ViewHolder>() {
        /**
         * Every name must be non-null, because the comparator dereferences each name.
         */
        @SuppressLint("NotifyDataSetChanged")
        fun loadAuthorList(list: ArrayList<Author>?) {
            // The reference is kept before sorting, but the sort works in place on the same
            // object, so the adapter still ends up in sorted order. For example, "bao" sorts ahead
            // of "Cuong" because case is ignored. A null list makes the adapter show nothing.
            authorList = list
            list?.sortWith { author: Author, other: Author ->
                author.name!!.compareTo(other.name!!, ignoreCase = true)
            }
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {
            val inflater = LayoutInflater.from(viewGroup.context)
            val listItem = inflater.inflate(R.layout.cardview_author, viewGroup, false)

            return ViewHolder(listItem)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.name.text = authorList!![position].name

            // Type 1 gets the text-format icon, and every other type gets the mic icon.
            if (authorList!![position].type == 1) {
                holder.imageView.setImageResource(R.drawable.ic_baseline_text_format_24)
            } else {
                holder.imageView.setImageResource(R.drawable.ic_baseline_mic_24)
            }

            holder.itemView.setOnClickListener { _ ->
                if (isInternetAvailable(context)) {
                    // The name is sent as both the query and the title. The type is sent as a
                    // string, so type 1 arrives as "1".
                    val searchIntent = Intent(context, SearchActivity::class.java)
                    searchIntent.putExtra("query", authorList!![position].name)
                    searchIntent.putExtra("title", authorList!![position].name)
                    searchIntent.putExtra("type", authorList!![position].type.toString())
                    startActivityForResult(context as Activity, searchIntent, 1001)
                } else Toast.makeText(context, "Không có kết nối mạng", Toast.LENGTH_LONG).show()
            }
        }

        override fun getItemCount(): Int {
            // A list that was never loaded counts as empty, so nothing is bound until
            // loadAuthorList receives a non-null list.
            return if (authorList == null) 0 else authorList!!.size
        }

        class ViewHolder (viewItem: View) : RecyclerView.ViewHolder(viewItem) {
            var name: TextView = viewItem.findViewById(R.id.name)
            var imageView: ImageView = viewItem.findViewById(R.id.icon)
        }

        companion object {
            // Logs the call, then starts the activity; a null intent is ignored
            @JvmStatic
            fun startActivityForResult(activity: Activity, intent: Intent?, requestCode: Int) {
                Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V")
                if (intent == null) {
                    return
                }
                activity.startActivityForResult(intent, requestCode)
            }
        }
    }
