/*
 * Shows a list of posts in a RecyclerView as rows of three book cards, each with a thumbnail,
 * title, author and terms. Card size is worked out once from the screen width when the adapter is
 * built. Thumbnails come from a private cache directory when present, otherwise through
 * DownloadImage. setPosts swaps the list and the row-count mode, then redraws all rows. Tapping a
 * card while online stores that post in PostSingleton and opens PostInfoActivity for a result.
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
import com.safedk.android.utils.Logger
import java.io.File

class ListRecyclerViewAdapter(private val mContext: Context, private var mPost: List<Post>?) : RecyclerView.Adapter<ListRecyclerViewAdapter.ViewHolder>() {
    /**
     * When true, getItemCount reports exactly 3 rows whatever the list size; set only through
     * setPosts.
     */
    private var load = false
    /**
     * Pixel size given to every row view in ViewHolder; both fields are assigned in the init block
     * at the end of the class.
     */
    private val cardHeight: Int
    private val cardWidth: Int
    public override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.cardview_newbook, viewGroup, false)
        return ViewHolder(view)
    }

    /**
     * Row p shows posts 3p, 3p+1 and 3p+2, so row 2 shows indices 6, 7 and 8.
     */
    public override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        if (mPost != null) {
            if (position <= mPost!!.size) {
                val index = position * 3
                onSetImageViewOnline(index, mPost!![index].pID, viewHolder.imageBook1)
                onSetImageViewOnline(index + 1, mPost!![index + 1].pID, viewHolder.imageBook2)
                onSetImageViewOnline(index + 2, mPost!![index + 2].pID, viewHolder.imageBook3)
                viewHolder.itemTitle1.text = mPost!![index].title
                viewHolder.itemTitle2.text = mPost!![index + 1].title
                viewHolder.itemTitle3.text = mPost!![index + 2].title
                viewHolder.itemAuthor1.text = mPost!![index].author
                viewHolder.itemAuthor2.text = mPost!![index + 1].author
                viewHolder.itemAuthor3.text = mPost!![index + 2].author
                viewHolder.itemCategory1.text = mPost!![index].terms
                viewHolder.itemCategory2.text = mPost!![index + 1].terms
                viewHolder.itemCategory3.text = mPost!![index + 2].terms
                // The listeners recompute the index from position, so each card opens the same
                // post it displays.
                viewHolder.bookLayout1.setOnClickListener { playAudiobook(position * 3) }
                viewHolder.bookLayout2.setOnClickListener { playAudiobook(position * 3 + 1) }
                viewHolder.bookLayout3.setOnClickListener { playAudiobook(position * 3 + 2) }
            }
        }
    }

    /**
     * mContext must be an Activity, because the cast for startActivityForResult throws otherwise.
     */
    private fun playAudiobook(postion: Int) {
        if (isInternetAvailable(mContext)) {
            PostSingleton.getInstance().post = mPost!![postion]
            // Status is reset on the shared singleton copy before the post is also passed to
            // PostInfoActivity as a bundle.
            PostSingleton.getInstance().post!!.status = 0
            val intent = Intent(mContext, PostInfoActivity::class.java)
            intent.putExtras(ConvertObject(mPost!![postion]).bundle)
            // Request code 1001 comes back to the hosting activity's onActivityResult.
            startActivityForResult((mContext as Activity), intent, 1001)
        } else {
            Toast.makeText(mContext, "Không có kết nối mạng internet", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Without load, rows are the post count divided by 3 with the remainder dropped (10 posts give
     * 3 rows, showing posts 0 to 8). A null list gives 2.
     */
    override fun getItemCount(): Int {
        return if (load) {
            3
        } else mPost?.size?.div(3) ?: 2
    }

    /**
     * type becomes the load flag; notifyDataSetChanged rebinds every visible row with the new
     * list.
     */
    fun setPosts(posts: List<Post>?, type: Boolean) {
        load = type
        mPost = posts
        notifyDataSetChanged()
    }

    /**
     * The cache file name depends only on pID, while index is used only to read thumbnailLink for
     * the download URL.
     */
    private fun onSetImageViewOnline(index: Int, pID: Int, imageView: ImageView) {
        val cw = ContextWrapper(mContext)
        // getDir creates the private directory if it does not exist yet.
        val directory = cw.getDir("audiobooks_thumbnails", Context.MODE_PRIVATE)
        val filename = "audiobook_$pID.jpg"
        val mypath = File(directory, filename)
        if (mypath.exists()) {
            imageView.setImageBitmap(BitmapFactory.decodeFile(mypath.absolutePath))
        } else {
            val preferencesFile = mContext.getSharedPreferences("user_infor", Context.MODE_PRIVATE)
            // The host comes from the "domain" preference, with a fixed fallback when it has not
            // been saved.
            val domain = preferencesFile.getString("domain", "audiobooks.example")
            val imgURL = "https://$domain/vietnamese/images/vietnamese/" + mPost!![index].thumbnailLink
            // The pID string and the value 2 are handed to DownloadImage unchanged.
            DownloadImage(mContext, imageView, imgURL, "" + pID, 2)
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        lateinit var bookLayout1: LinearLayout
        lateinit var bookLayout2: LinearLayout
        lateinit var bookLayout3: LinearLayout
        var imageBook1: ImageView
        var imageBook2: ImageView
        var imageBook3: ImageView
        var itemTitle1: TextView
        var itemTitle2: TextView
        var itemTitle3: TextView
        var itemAuthor1: TextView
        var itemAuthor2: TextView
        var itemAuthor3: TextView
        var itemCategory1: TextView
        var itemCategory2: TextView
        var itemCategory3: TextView

        init {
            bookLayout1 = itemView.findViewById(R.id.bookLayout1)
            bookLayout2 = itemView.findViewById(R.id.bookLayout2)
            bookLayout3 = itemView.findViewById(R.id.bookLayout3)
            imageBook1 = itemView.findViewById(R.id.icon_newbook1)
            imageBook2 = itemView.findViewById(R.id.icon_newbook2)
            imageBook3 = itemView.findViewById(R.id.icon_newbook3)
            itemTitle1 = itemView.findViewById(R.id.title_newbook1)
            itemTitle2 = itemView.findViewById(R.id.title_newbook2)
            itemTitle3 = itemView.findViewById(R.id.title_newbook3)
            itemAuthor1 = itemView.findViewById(R.id.author_newbook1)
            itemAuthor2 = itemView.findViewById(R.id.author_newbook2)
            itemAuthor3 = itemView.findViewById(R.id.author_newbook3)
            itemCategory1 = itemView.findViewById(R.id.category_newbook1)
            itemCategory2 = itemView.findViewById(R.id.category_newbook2)
            itemCategory3 = itemView.findViewById(R.id.category_newbook3)
            // These width and height are copied into the MarginLayoutParams below, which then
            // replaces them so the margins take effect. The margins are raw pixels, not dp.
            itemView.layoutParams = LinearLayout.LayoutParams(cardWidth, cardHeight)
            val params = ViewGroup.MarginLayoutParams(itemView.layoutParams)
            params.setMargins(5, 10, 5, 10)
            itemView.layoutParams = params
        }
    }

    // One fifth of the screen width
    private fun getCardWidth(): Int = Resources.getSystem().displayMetrics.widthPixels / 5

    companion object {
        @JvmStatic
        fun startActivityForResult(activity: Activity, intent: Intent?, requestCode: Int) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V")
            if (intent == null) return
            activity.startActivityForResult(intent, requestCode)
        }
    }

    init {
        // With a 1080 px wide screen, getCardWidth is 216, so cardHeight is 216 * 350 / 90 = 840
        // and cardWidth is 864, four fifths of the screen. Integer division truncates at each
        // step.
        cardHeight = getCardWidth() * 350 / 90
        cardWidth = getCardWidth() * 4
    }
}
