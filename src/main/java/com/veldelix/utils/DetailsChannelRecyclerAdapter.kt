/*
 * Shows a list of posts as cards, each with a thumbnail, title, author and terms. A thumbnail is
 * read from the app-private "audiobooks_thumbnails" directory when it is cached there. Otherwise
 * DownloadImage with type 2 fetches it and saves it under the same name, so later binds read it
 * from disk. Tapping a card while online puts the post into PostSingleton, stops any running
 * player service and opens PlayerActivity. Posts accumulate through setPosts until
 * resetRecyclerView empties the list.
 */
package com.veldelix.utils

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.veldelix.PlayerActivity
import com.veldelix.R
import com.veldelix.database.Post
import com.veldelix.service.AbPlayerService
import java.io.File

class DetailsChannelRecyclerAdapter(private val context: Context) :
        RecyclerView.Adapter<DetailsChannelRecyclerAdapter.ViewHolder>() {

    /**
     * Grows only by appending in setPosts; resetRecyclerView swaps in a new empty list instead of
     * clearing this one.
     */
    private var mPost: ArrayList<Post> = arrayListOf()

    class ViewHolder(viewItem: View) : RecyclerView.ViewHolder(viewItem) {
        var itemImage: ImageView
        var title: TextView
        var author: TextView
        var terms: TextView

        init {
            itemImage = itemView.findViewById(R.id.post_image)
            title = viewItem.findViewById(R.id.title)
            author = viewItem.findViewById(R.id.author)
            terms = viewItem.findViewById(R.id.terms)
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.cardview_details_channel, viewGroup, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The thumbnail is resolved first from the post's pID, for example pID 42 looks for
        // audiobook_42.jpg.
        onSetImageViewOnline(position, mPost[position].getpID(), holder)
        holder.title.text = mPost[position].title
        holder.author.text = mPost[position].author
        holder.terms.text = mPost[position].terms

        // The listener reads mPost with the position captured when this holder was bound.
        holder.itemView.setOnClickListener {
            if (isInternetAvailable(context)) {
                PostSingleton.getInstance().post = mPost[position]
                // The same post is stored as both post and audioTrack, with status set to 0 and
                // speed to 1f, before the player opens.
                PostSingleton.getInstance().post!!.status = 0
                PostSingleton.getInstance().audioTrack = mPost[position]
                PostSingleton.getInstance().speed = 1f

                // A running service is found by matching the class name held in the player_server
                // string resource, and it is stopped before PlayerActivity starts.
                if (isPlayerServiceRunning(context.resources.getString(R.string.player_server)))
                    context.stopService(
                            Intent(
                                    context,
                                    AbPlayerService::class.java
                            )
                    )

                // The context passed to the constructor must be an Activity, or the cast throws;
                // the result comes back under request code 1001.
                val intent = Intent(context, PlayerActivity::class.java)
                (context as Activity).startActivityForResult(intent, 1001)
            } else {
                Toast.makeText(context, "Không có kết nối mạng", Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun onSetImageViewOnline(

            position: Int,

            pID: Int,

            viewHolder: ViewHolder

    ) {

        // use the cached thumbnail if present, otherwise download it
        val contextWrapper: ContextWrapper = ContextWrapper(context)
        val dir = contextWrapper.getDir("audiobooks_thumbnails", Context.MODE_PRIVATE)

        // DownloadImage uses this same name for type 2, so a finished download is found here on
        // the next bind.
        val filename = "audiobook_" + pID + ".jpg"
        val file = File(dir, filename)

        if (file.exists()) {
            val mBitmap: Bitmap? = BitmapFactory.decodeFile(file.absolutePath)
            viewHolder.itemImage.setImageBitmap(mBitmap)
            // An earlier download for this recycled view no longer lands on it.
            viewHolder.itemImage.tag = null
        } else {
            val user_infor: SharedPreferences = context.getSharedPreferences("user_infor", Context.MODE_PRIVATE)
            // The host comes from saved preferences, with a built-in default when none has been
            // stored.
            val domain: String? = user_infor.getString("domain", "media.example")

            val thumbnailLink: String = "https://" + domain + "/vietnamese/images/vietnamese/" + mPost[position]?.thumbnailLink

            val filename_ = "" + pID
            // The recycled view drops the last post's image while this one downloads.
            viewHolder.itemImage.setImageDrawable(null)
            // Type 2 sets the bitmap only if the view is still tagged with this URL, then writes
            // it as audiobook_<pID>.jpg.
            DownloadImage(context, viewHolder.itemImage, thumbnailLink, filename_, 2)
        }

    }

    override fun getItemCount(): Int {
        return mPost.size
    }

    fun setPosts(posts: List<Post>) {
        // An empty list changes nothing and triggers no notify.
        if (posts.isNotEmpty()) {
            mPost.addAll(posts)
            notifyDataSetChanged()
        }
    }

    fun resetRecyclerView() {
        mPost = ArrayList()
        notifyDataSetChanged()
    }

    private fun isPlayerServiceRunning(serviceClassname: String): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Integer.MAX_VALUE asks for every running service; the loop returns true at the first
        // class-name match.
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClassname == service.service.className) {
                return true
            }
        }
        return false
    }
}
