/*
 * Shows Post records as book cards of a screen-derived size, and shows blank placeholder cards
 * while no posts are set or a loading flag is on. setPosts supplies both the list and that flag,
 * and getItemCount picks the number of cells from them. onBindViewHolder first clears each holder,
 * then fills only the positions that have a post. Thumbnails come from a private file when one
 * exists, otherwise from a URL handed to DownloadImage. Tapping a filled card stores its post in
 * PostSingleton and starts PostInfoActivity for a result.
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

class ThumbRecyclerViewAdapter(private val mContext: Context) :
    RecyclerView.Adapter<ThumbRecyclerViewAdapter.ViewHolder>() {
    private val cardWidth: Int
    private val cardHeight: Int
    /**
     * Kept by reference from setPosts. It is empty until then, which makes getItemCount report
     * listSize placeholders.
     */
    private var mPost: List<Post> = mutableListOf()
    /**
     * Placeholder count used when no posts are set and load is false.
     */
    private var listSize = 8
    /**
     * Set by setPosts; while true, the adapter reports exactly 4 cells whatever the list size.
     */
    private var load: Boolean = false

    init {
        // Computed here because each ViewHolder's init reads both values. The height is 158 *
        // width / 90, so a 253px card is 444px tall.
        cardWidth = getCardWidth()
        cardHeight = 158 * cardWidth / 90
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(viewGroup.context).inflate(R.layout.cardview_item_book, viewGroup, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        // A recycled holder drops its last post, so a placeholder cell stays blank and opens
        // nothing; a post's cell is filled again below.
        viewHolder.itemTile.text = ""
        viewHolder.status.text = ""
        viewHolder.itemImage.setImageDrawable(null)
        viewHolder.itemImage.tag = null
        viewHolder.itemView.setOnClickListener(null)
        // With no posts, every cell stays a cleared placeholder. Positions past the end of the
        // list also stay blank, which happens when load forces 4 cells but fewer posts were given:
        // 2 posts leave cells 2 and 3 empty.
        if (!mPost.isNullOrEmpty()) {
            if (position >= mPost.size) return
            viewHolder.itemTile.text = mPost[position].title

            onSetImageViewOnline(position, mPost[position].getpID(), viewHolder)

            // isFull of 0 shows the chapter count as a part label; other values show the full
            // string.
            if (mPost[position].isFull == 0) viewHolder.status.text = "Phần ${mPost[position].numberofchapters}"
            else viewHolder.status.text = mContext.resources.getString(R.string.full)
            // The click looks up the post by absoluteAdapterPosition at tap time and stores it in
            // PostSingleton with status 0. It then launches PostInfoActivity with request code
            // 1001 from mContext, which must be an Activity for the cast.
            viewHolder.itemView.setOnClickListener {
                if (isInternetAvailable(mContext)) {
                    PostSingleton.getInstance().post = mPost[viewHolder.absoluteAdapterPosition]
                    PostSingleton.getInstance().post!!.status = 0
                    val intent = Intent(mContext, PostInfoActivity::class.java)
                    (mContext as Activity).startActivityForResult(intent, 1001)
                } else {
                    // Offline taps only show a long toast and open nothing.
                    Toast.makeText(mContext, "Không có kết nối mạng internet", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    override fun getItemCount(): Int {
        // While load is true the count is 4, so 10 posts show only the first 4. Otherwise it is
        // listSize placeholders when the list is empty, else one cell per post.
        return if (load) 4
        else {
            if (mPost.isNullOrEmpty()) listSize
            else mPost.size
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var itemImage: ImageView
        var itemTile: TextView
        var status: TextView

        init {
            itemImage = itemView.findViewById(R.id.book_img_id)
            itemTile = itemView.findViewById(R.id.book_tile_id)
            status = itemView.findViewById(R.id.status)
            // Takes the card size from the constructor, then copies it into MarginLayoutParams to
            // add pixel margins of 5 at the sides and 10 above and below.
            itemView.layoutParams = LinearLayout.LayoutParams(cardWidth, cardHeight)
            val p = ViewGroup.MarginLayoutParams(itemView.layoutParams)
            p.setMargins(5, 10, 5, 10)
            itemView.layoutParams = p
        }
    }

    /**
     * Reads audiobook_<pID>.jpg from the private audiobooks_thumbnails directory if present;
     * onBindViewHolder has already cleared the tag, so only the bitmap is set here. Otherwise the
     * saved domain, or the default host, plus the post's thumbnailLink forms the URL passed to
     * DownloadImage with the id as text.
     */
    private fun onSetImageViewOnline(i: Int, pID: Int, viewHolder: ViewHolder) {
        val cw = ContextWrapper(mContext)
        val directory = cw.getDir("audiobooks_thumbnails", Context.MODE_PRIVATE)
        val fileName = "audiobook_$pID.jpg"
        val file = File(directory, fileName)
        if (file.exists()) {
            val myBitmap = BitmapFactory.decodeFile(file.absolutePath)
            viewHolder.itemImage.setImageBitmap(myBitmap)
        } else {
            val sharedPref = mContext.getSharedPreferences("user_infor", Context.MODE_PRIVATE)
            val sharedPrefDomain = sharedPref.getString("domain", "audiohost.example")
            val thumbURL =
                "https://$sharedPrefDomain/vietnamese/images/vietnamese/${mPost[i].thumbnailLink}"
            DownloadImage(mContext, viewHolder.itemImage, thumbURL, "" + pID, 2)
        }
    }

    /**
     * Takes 6.25% of the full screen width as margin, truncated, and divides the rest by four. A
     * 1440px screen gives a margin of 90 and a card width of 337.
     */
    private fun getCardWidth(): Int {
        val shouldBeDisplayedCards = 4
        val displayWidth = Resources.getSystem().displayMetrics.widthPixels
        val margin = (displayWidth * 0.0625).toInt()
        return (displayWidth - margin) / shouldBeDisplayedCards
    }

    /**
     * Stores the list by reference along with the load flag, then redraws every cell, since either
     * value can change the cell count.
     */
    fun setPosts(posts: List<Post>, type: Boolean) {
        mPost = posts
        load = type
        notifyDataSetChanged()
    }
}
