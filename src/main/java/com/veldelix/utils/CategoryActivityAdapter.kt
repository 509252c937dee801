/*
 * Shows story posts as fixed-size cards laid out four to a screen width. Each card shows a
 * thumbnail loaded from a domain stored in preferences, the title, and either a part count or a
 * "full" label. setPosts appends batches to the backing list, and resetRecyclerView clears it. A
 * tap stores the chosen post in PostSingleton, sets the post's status to 0, and opens
 * PostInfoActivity with request code 1001. The context must be an Activity, because the click
 * handler casts it.
 */
package com.veldelix.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.veldelix.PostInfoActivity
import com.veldelix.R
import com.veldelix.database.Post
import com.safedk.android.utils.Logger

class CategoryActivityAdapter(private val mContext:Context) : RecyclerView.Adapter<CategoryActivityAdapter.ViewHolder>() {
    /**
     * Property order matters: cardWidth is initialised first so that cardHeight can use it,
     * keeping a 90:158 aspect ratio.
     */
    private val cardWidth = getCardWidth()
    private val cardHeight = cardWidth * 158 /90
    private var mPost = ArrayList<Post>()

        @SuppressLint("NotifyDataSetChanged")
        fun setPosts(posts:List<Post>) {
            // Posts are added to the existing ones rather than replacing them. An empty batch is
            // ignored and triggers no redraw.
            if (posts.isNotEmpty()) {
                mPost.addAll(posts)
                notifyDataSetChanged()
            }
        }

        @SuppressLint("NotifyDataSetChanged")
        fun resetRecyclerView() {
            // The field gets a new empty list; the old list object is not cleared.
            mPost = ArrayList()
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {
            val inflater = LayoutInflater.from(viewGroup.context)
            val listItem = inflater.inflate(R.layout.cardview_item_book, viewGroup, false)
            return ViewHolder(listItem)
        }

        @SuppressLint("SetTextI18n")
        override fun onBindViewHolder(viewHolder: ViewHolder, i: Int) {
            viewHolder.itemTile.text = mPost[i].title
            val partText = "Phần " + mPost[i].numberofchapters
            // An isFull value of 0 shows "Phần" followed by the chapter count. Any other value
            // shows the full string resource.
            if (mPost[i].isFull == 0) viewHolder.status.text = partText
            else viewHolder.status.text = mContext.resources.getText(R.string.full)
            onSetImageViewOnline(i, viewHolder)

            viewHolder.itemView.setOnClickListener { _ ->
                if (isInternetAvailable(mContext)) {
                    val singlePost = PostSingleton.instance
                    // The post is read at the holder's current position when the tap happens. The
                    // intent carries no extras, so the post is passed only through PostSingleton.
                    singlePost.post = mPost[viewHolder.absoluteAdapterPosition]
                    singlePost.post!!.status = 0
                    val intent = Intent(mContext, PostInfoActivity::class.java)
                    startActivityForResult(mContext as Activity, intent, 1001)
                } else Toast.makeText(mContext, "Không có kết nối mạng internet", Toast.LENGTH_LONG).show()
            }
        }

        private fun onSetImageViewOnline(i: Int, viewHolder: ViewHolder) {
            // Set image for image view
            val userSharedPreference = mContext.getSharedPreferences("user_infor", AppCompatActivity.MODE_PRIVATE)
            // The domain falls back to the built-in host only when the "domain" key is missing.
            // The thumbnail link is appended to a fixed path, and Glide loads the result into the
            // card.
            val domain:String? = userSharedPreference.getString("domain", "story-host.example")
            val imgPath = "https://$domain/vietnamese/images/vietnamese/" + mPost[i].thumbnailLink

            Glide.with(mContext).load(imgPath).into(viewHolder.itemImage)
        }

        override fun getItemCount(): Int {
            return mPost.size
        }

        private fun getCardWidth():Int {
            // The system resources report the whole screen, not this view's parent. For a 1080 px
            // screen, the margin is (1080 × 0.0625).toInt() = 67, so each card is (1080 − 67) / 4
            // = 253 px wide and 253 × 158 / 90 = 444 px tall.
            val displayMetrics: DisplayMetrics = Resources.getSystem().displayMetrics
            // get the screen width
            val screenWidth = displayMetrics.widthPixels
            val cardMargins:Int = (screenWidth * 0.0625).toInt()// percent of card margin
            // set the image layout size at runtime
            return (screenWidth - cardMargins)/4
        }

        inner class ViewHolder: RecyclerView.ViewHolder {
            var itemImage: ImageView
            var itemTile: TextView
            var status:TextView

            constructor(itemView: View) : super(itemView) {
                itemImage = itemView.findViewById(R.id.book_img_id)
                itemTile = itemView.findViewById(R.id.book_tile_id)
                status = itemView.findViewById(R.id.status)
                // The card size is set first, then copied into MarginLayoutParams. The margins are
                // raw pixels, not dp.
                itemView.layoutParams = LinearLayout.LayoutParams(cardWidth, cardHeight)
                val params = ViewGroup.MarginLayoutParams(itemView.layoutParams)
                params.setMargins(5, 10, 5, 10)
                itemView.layoutParams = params
            }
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
