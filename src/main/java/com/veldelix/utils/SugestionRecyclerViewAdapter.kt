/*
 * Binds a list of Post records into fixed-size book cards for a RecyclerView. Each card shows a
 * title, a thumbnail, and either a part count or a full label. Card size is computed once from the
 * device's screen width when the adapter is built, and every ViewHolder applies it when it is
 * created. Thumbnails come from a private app file when one exists; otherwise a URL built from a
 * stored domain is handed to DownloadImage. Callers supply data through setPosts, and tapping a
 * card stores the post in PostSingleton and starts PostInfoActivity for a result, with the post
 * also packed into the intent's extras.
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

class SugestionRecyclerViewAdapter(private val mContext: Context) :
    RecyclerView.Adapter<SugestionRecyclerViewAdapter.ViewHolder>() {
    /**
     * Held by reference from setPosts; it starts empty, so getItemCount is 0 until posts arrive.
     */
    private var mPost: List<Post> = mutableListOf()
    private val cardWidth: Int
    private val cardHeight: Int

    init {
        // Both sizes are computed here, before any holder exists, because the ViewHolder init
        // reads them. Height keeps a 90:158 width-to-height ratio, and multiplying before dividing
        // keeps integer precision: a width of 253 gives 158 * 253 / 90 = 444.
        cardWidth = getCardWidth()
        cardHeight = 158 * cardWidth / 90
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(viewGroup.context).inflate(R.layout.cardview_item_book, viewGroup, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        // With no posts the guard skips binding, so a reused holder keeps whatever it showed last.
        if (!mPost.isNullOrEmpty() && position <= mPost.size) {
            viewHolder.itemTile.text = mPost[position].title

            onSetImageViewOnline(position, mPost[position].getpID(), viewHolder)

            // When isFull is 0 the card shows the chapter count as a part label; any other value
            // shows the full string resource.
            if (mPost[position].isFull == 0) viewHolder.status.text = "Phần ${mPost[position].numberofchapters}"
            else viewHolder.status.text = mContext.resources.getString(R.string.full)
            // The click reads absoluteAdapterPosition at tap time rather than the bound position,
            // so it picks the post at the holder's current place in the list.
            viewHolder.itemView.setOnClickListener {
                if (isInternetAvailable(mContext)) {
                    // The post is stored in PostSingleton with its status set to 0 before the
                    // launch; the same post is also put in the intent's extras through
                    // ConvertObject's bundle.
                    PostSingleton.getInstance().post = mPost[viewHolder.absoluteAdapterPosition]
                    PostSingleton.getInstance().post!!.status = 0
                    // mContext must be an Activity, because the launch below casts it; the result
                    // comes back under request code 1001.
                    val intent = Intent(mContext, PostInfoActivity::class.java)
                    val con = ConvertObject(mPost[viewHolder.absoluteAdapterPosition])
                    intent.putExtras(con.bundle)
                    (mContext as Activity).startActivityForResult(intent, 1001)
                } else {
                    // Without a connection nothing is stored or launched; only a long toast is
                    // shown.
                    Toast.makeText(mContext, "Không có kết nối mạng internet", Toast.LENGTH_LONG).show()
                }
            }
        } else return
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
            // The screen-based card size goes into LinearLayout params, which are then copied into
            // MarginLayoutParams to add 5px side margins and 10px top and bottom margins, in raw
            // pixels rather than dp.
            itemView.layoutParams = LinearLayout.LayoutParams(cardWidth, cardHeight)
            val p = ViewGroup.MarginLayoutParams(itemView.layoutParams)
            p.setMargins(5, 10, 5, 10)
            itemView.layoutParams = p
        }
    }

    /**
     * Looks for a cached thumbnail named by post id, so pID 42 maps to audiobook_42.jpg in the
     * private audiobooks_thumbnails directory, which getDir creates if absent. A found file is
     * decoded and shown directly with the view's tag cleared. Otherwise the URL is the domain
     * saved in user_infor preferences, or the default host, plus the post's thumbnailLink, and it
     * is passed to DownloadImage with the id as text.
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
            val thumbURL =
                "https://$sharedPrefDomain/vietnamese/images/vietnamese/${mPost[i].thumbnailLink}"
            DownloadImage(mContext, viewHolder.itemImage, thumbURL, "" + pID, 2)
        }
    }

    /**
     * Splits the full screen width, not the list's width, into four cards after reserving 6.25% as
     * margin. For a 1080px screen the margin is 67, so each card is (1080 - 67) / 4 = 253px.
     */
    private fun getCardWidth(): Int {
        val shouldBeDisplayedCards = 4
        val displayWidth = Resources.getSystem().displayMetrics.widthPixels
        val margin = (displayWidth * 0.0625).toInt()
        return (displayWidth - margin) / shouldBeDisplayedCards
    }

    /**
     * Replaces the list reference without copying it and redraws every item, since no finer change
     * is reported.
     */
    fun setPosts(posts: List<Post>) {
        mPost = posts
        notifyDataSetChanged()
    }
}
