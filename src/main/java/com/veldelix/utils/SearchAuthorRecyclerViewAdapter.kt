/*
 * Shows posts as fixed-size book cards with a title, a chapter-or-full label and a thumbnail. The
 * thumbnail comes from a private on-disk cache, or is downloaded when the cache file is missing or
 * too small. Card size is worked out once from the screen width and applied in each ViewHolder.
 * When the device is online, a tap stores the post in PostSingleton and announces it with a local
 * broadcast, so the adapter never opens a screen itself.
 */
package com.veldelix.utils

import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView

import com.veldelix.R
import com.veldelix.database.Post

import java.io.File

class SearchAuthorRecyclerViewAdapter(private val mContext: Context, private var mPost: List<Post>?) :
    RecyclerView.Adapter<SearchAuthorRecyclerViewAdapter.ViewHolder>() {
    private val cardWidth: Int = getCardWidth()
    /**
     * Height keeps a 158:90 ratio to width using integer math, so a width of 253 gives 253 * 158 /
     * 90 = 444.
     */
    private val cardHeight: Int = cardWidth * 158 / 90

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var itemImage: ImageView = itemView.findViewById(R.id.book_img_id)
        var itemTile: TextView = itemView.findViewById(R.id.book_tile_id)
        var status: TextView = itemView.findViewById(R.id.status)

        init {
            // The fixed size is set first and then copied into margin params, so the pixel margins
            // are added without losing the width and height.
            itemView.layoutParams = LinearLayout.LayoutParams(cardWidth, cardHeight)
            val params =
                ViewGroup.MarginLayoutParams(itemView.layoutParams)
            params.setMargins(5, 10, 5, 10)
            itemView.layoutParams = params
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {
        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.cardview_item_book, viewGroup, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, i: Int) {
        viewHolder.itemTile.text = mPost!![i].title
        onSetImageViewOnline(i, mPost!![i].getpID(), viewHolder)
        // An isFull of 0 shows the chapter count after a prefix; any other value shows the full
        // string resource.
        if (mPost!![i].isFull == 0) viewHolder.status.text = "Phần " + mPost!![i].numberofchapters else viewHolder.status.text = mContext.resources.getText(R.string.full)
        viewHolder.itemView.setOnClickListener {
            if (isInternetAvailable(mContext) ) {
                val intent = Intent("click_same_author_post")
                // The position is read when the tap happens rather than taken from i, because
                // items may have moved since binding. The singleton is filled before the
                // broadcast, so a receiver of "click_same_author_post" finds the chosen post with
                // status 0.
                PostSingleton.getInstance().post = mPost!![viewHolder.absoluteAdapterPosition]
                PostSingleton.getInstance().post!!.status = 0
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent)
            }
            else Toast.makeText(mContext, "Không có kết nối mạng internet", Toast.LENGTH_LONG).show()
        }
    }

    override fun getItemCount(): Int = if (mPost == null) 0 else mPost!!.size

    private fun onSetImageViewOnline(i: Int, pID: Int, viewHolder: ViewHolder){

        val cw = ContextWrapper(mContext)
        val directory = cw.getDir("audiobooks_thumbnails", Context.MODE_PRIVATE)
        val myPath = File(directory, "audiobook_" + pID + ".jpg")
        if(myPath.exists()){
            // Cached thumbnails of 15 KB or less are treated as incomplete and downloaded again
            if( myPath.length() / 1024 >15) {
                // The size check uses integer division, so a 15,900-byte file gives 15 and is
                // downloaded again, while a 16,384-byte file gives 16 and is decoded here.
                val bitmap: Bitmap? = BitmapFactory.decodeFile(myPath.absolutePath)
                viewHolder.itemImage.setImageBitmap(bitmap)
                // This clears any tag a recycled view kept from an earlier binding.
                viewHolder.itemImage.tag = null
            }else{
                // The host comes from the "domain" preference, with a built-in default; the image
                // path on that host comes from the post's thumbnailLink.
                val domain : String? = mContext.getSharedPreferences("user_infor", Context.MODE_PRIVATE).getString("domain", "audiostories.example")
                val img = "https://" + domain + "/vietnamese/images/vietnamese/" + mPost!![i].thumbnailLink
                DownloadImage(mContext, viewHolder.itemImage , img, pID.toString(), 2)
            }
        }else{
            val domain : String? = mContext.getSharedPreferences("user_infor", Context.MODE_PRIVATE).getString("domain", "audiostories.example")
            val img = "https://" + domain + "/vietnamese/images/vietnamese/" + mPost!![i].thumbnailLink
            DownloadImage(mContext, viewHolder.itemImage , img, pID.toString(), 2)
        }
    }

    /**
     * This takes 6.25% off the full screen width and splits the rest into four columns. A
     * 1080-pixel screen gives an offset of 67 and a width of 1013 / 4 = 253. It uses system
     * display metrics, not the RecyclerView's own width.
     */
    private fun getCardWidth(): Int {
        val screenWidth = Resources.getSystem().displayMetrics.widthPixels
        val offset = (screenWidth * 0.0625).toInt()
        return (screenWidth - offset) / 4
    }

    /**
     * A null argument is ignored, so the current items stay; any other list replaces them and
     * redraws everything.
     */
    fun setPosts(posts: List<Post>?){
        if(posts != null){
            this.mPost = posts
            notifyDataSetChanged()
        }
    }
}
