/*
 * Shows category names in a grid. Tapping a name checks for a connection and opens
 * CategoryActivity with a title and a numeric category id, using request code 1001; without a
 * connection it shows a toast. Positions 38 to 43 use fixed titles and ids, and every other
 * position uses its own name and the position plus one. Until the "unlocked" flag is set in the
 * "user_infor" preferences, the last three entries are not counted, so they never appear.
 */
package com.veldelix.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.veldelix.CategoryActivity
import com.veldelix.R
import com.safedk.android.utils.Logger

class CategoryRecyclerAdapter(private val context: Context, private val categoryList: ArrayList<String>) :
    RecyclerView.Adapter<CategoryRecyclerAdapter.ViewHolder>() {
        override fun onCreateViewHolder(viewGroup: ViewGroup, position: Int): ViewHolder {
            val inflater = LayoutInflater.from(viewGroup.context)
            val listItem = inflater.inflate(R.layout.item_grid_view_category, viewGroup, false)

            return ViewHolder(listItem)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.categoryItem.text = categoryList[position]

            holder.itemView.setOnClickListener { _ ->
                if (isInternetAvailable(context)) {
                    val categoryActivityIntent = Intent(context, CategoryActivity::class.java)
                    // The branch is chosen by the position captured at bind time. For example,
                    // position 40 sends id 46, and position 41 sends id 40.
                    when(position) {
                        38 -> {
                            categoryActivityIntent.putExtra("title", "Tâm Lý - XH")
                            categoryActivityIntent.putExtra("category", 41)
                        }
                        39 -> {
                            categoryActivityIntent.putExtra("title", "Văn Học")
                            categoryActivityIntent.putExtra("category", 44)
                        }
                        40 -> {
                            categoryActivityIntent.putExtra("title", "Tiểu Thuyết Kinh Điển")
                            categoryActivityIntent.putExtra("category", 46)
                        }
                        41 -> {
                            categoryActivityIntent.putExtra("title", "Kinh Tế")
                            categoryActivityIntent.putExtra("category", 40)
                        }
                        42 -> {
                            categoryActivityIntent.putExtra("title", "Kỹ Năng - Nghệ Thuật Sống")
                            categoryActivityIntent.putExtra("category", 42)
                        }
                        43 -> {
                            categoryActivityIntent.putExtra("title", "Truyện Phật Giáo")
                            categoryActivityIntent.putExtra("category", 43)
                        }
                        else -> {
                            // For every other entry the id is the holder's current position plus
                            // one, so position 0 sends category 1.
                            categoryActivityIntent.putExtra("title", categoryList[position])
                            categoryActivityIntent.putExtra("category", holder.absoluteAdapterPosition + 1)
                        }
                    }
                    startActivityForResult(context as Activity, categoryActivityIntent, 1001)
                } else Toast.makeText(context, "Không có kết nối mạng", Toast.LENGTH_LONG).show()
            }
        }

        override fun getItemCount(): Int {
            // Preferences are read on each count request. With 44 entries, 41 are shown while
            // locked and all 44 once "unlocked" is true.
            val sharedPreference: SharedPreferences = context.getSharedPreferences("user_infor", AppCompatActivity.MODE_PRIVATE)
            val isUnlock:Boolean = sharedPreference.getBoolean("unlocked", false)
            return if (isUnlock) categoryList.size
            else categoryList.size - 3
        }

        class ViewHolder(viewItem: View) : RecyclerView.ViewHolder(viewItem)  {
            var categoryItem: TextView = viewItem.findViewById(R.id.text_custom_one_text)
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
