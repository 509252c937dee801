/*
 * Shows Post records as fixed-size book cards in a RecyclerView, each with a title, a thumbnail
 * and a part count or full label. Card width and height are derived once from the screen width at
 * construction and applied by each ViewHolder as it is created. Binding loads the thumbnail from a
 * private file when present; otherwise it passes a URL built from the saved domain to
 * DownloadImage. A tap stores the chosen post in PostSingleton and starts PostInfoActivity for a
 * result, without putting the post into the intent.
 */
package com.veldelix.utils

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.res.Resources
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.veldelix.PostInfoActivity
import com.veldelix.R
import com.veldelix.database.Post

import java.io.File

class SugestionViewAdapter(private val mContext: Context) : RecyclerView.Adapter<SugestionViewAdapter.ViewHolder>() {
    /**
     * Replaced wholesale by setPosts. The stored list is the caller's own object, so the caller's
     * later edits are seen by getItemCount and binding, but the screen only refreshes on a notify
     * call.
     */
    private var mPost : MutableList<Post> = mutableListOf()
    private val cardWidth: Int
    private val cardHeight: Int

    init {
        // Both sizes must be set before any ViewHolder is created, since holders read them in
        // their init. The height is computed as 158 * width / 90 so the integer division happens
        // last: a width of 180 gives 316.
        cardWidth = getCardWidth()
        cardHeight = 158 * cardWidth / 90
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.cardview_item_book, viewGroup, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        // Returns early when there are no posts, leaving a reused holder showing its previous
        // content.
        if (mPost.isNullOrEmpty() || position > mPost.size) return
        viewHolder.itemTile.text = mPost[position].title
        onSetImageViewOnline(position, mPost[position].getpID(), viewHolder)
        if (mPost[position].isFull == 0) viewHolder.status.text = "Phần ${mPost[position].numberofchapters}"
        else viewHolder.status.text = mContext.resources.getString(R.string.full)
        // The tapped post is looked up by absoluteAdapterPosition when the click happens, so the
        // lookup follows the holder even if items have moved since binding.
        viewHolder.itemView.setOnClickListener {
            if (isInternetAvailable(mContext)) {
                // The post reaches PostInfoActivity only through PostSingleton, with its status
                // reset to 0, and the intent carries no extras. mContext must be an Activity for
                // the launch cast, and the result comes back under request code 1001.
                PostSingleton.getInstance().post = mPost[viewHolder.absoluteAdapterPosition]
                PostSingleton.getInstance().post!!.status = 0
                val intent = Intent(mContext, PostInfoActivity::class.java)
                (mContext as Activity).startActivityForResult(intent, 1001)
            } else {
                // With no connection the tap only shows a long toast.
                Toast.makeText(mContext, "Không có kết nối mạng internet", Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun getItemCount(): Int {
        return mPost.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var itemImage: ImageView
        var itemTile: TextView
        var status: TextView

        init {
            itemImage = itemView.findViewById(R.id.book_img_id)
            itemTile = itemView.findViewById(R.id.book_tile_id)
            status = itemView.findViewById(R.id.status)
            // LinearLayout params carry the computed card size. Copying them into
            // MarginLayoutParams keeps that size and adds 5px left and right margins and 10px top
            // and bottom margins.
            itemView.layoutParams = LinearLayout.LayoutParams(cardWidth, cardHeight)
            val p = ViewGroup.MarginLayoutParams(itemView.layoutParams)
            p.setMargins(5, 10, 5, 10)
            itemView.layoutParams = p
        }
    }

    /**
     * Tries the local thumbnail first: audiobook_<pID>.jpg inside the private
     * audiobooks_thumbnails directory. When the file exists, its bitmap is set directly and the
     * tag cleared. When it does not, the URL is the saved domain, or the default host if none is
     * stored, plus the post's thumbnailLink, and it is handed to DownloadImage with the id as
     * text.
     */
    private fun onSetImageViewOnline(i: Int, pID: Int, viewHolder: ViewHolder) {
        val cw = ContextWrapper(mContext)
        val directory = cw.getDir("audiobooks_thumbnails", Context.MODE_PRIVATE)
        val fileName = "audiobook_$pID.jpg"
        val file = File(directory, fileName)
        if (file.exists()) {
            val myBitmap = BitmapFactory.decodeFile(file.absolutePath)
            viewHolder.itemImage.setImageBitmap(myBitmap)
            viewHolder.itemImage.tag = null
        } else {
            val sharedPref = mContext.getSharedPreferences("user_infor", Context.MODE_PRIVATE)
            val sharedPrefDomain = sharedPref.getString("domain", "audiohost.example")
            val thumbURL = "https://$sharedPrefDomain/vietnamese/images/vietnamese/${mPost[i].thumbnailLink}"
            DownloadImage(mContext, viewHolder.itemImage, thumbURL, "" + pID, 2)
        }
    }

    /**
     * Reserves 6.25% of the full screen width, truncating, and splits the rest among four cards. A
     * 720px screen gives a margin of 45 and a card width of (720 - 45) / 4 = 168.
     */
    private fun getCardWidth(): Int {
        val shouldBeDisplayedCards = 4
        val displayWidth = Resources.getSystem().displayMetrics.widthPixels
        val margin = (displayWidth * 0.0625).toInt()
        return (displayWidth - margin) / shouldBeDisplayedCards
    }

    /**
     * Takes the caller's list as-is and redraws all items.
     */
    fun setPosts(posts: MutableList<Post>) {
        mPost = posts
        notifyDataSetChanged()
    }
}
