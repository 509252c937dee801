/*
 * Shows saved posts as cards and starts playback when one is tapped. setPosts hands in the list,
 * onBindViewHolder fills each card and takes its thumbnail from a cached file or a download, and
 * deleteItem removes a post from both the repository and the list. A tap with a connection puts
 * the post into the shared PostSingleton, stops AbPlayerService if it runs and opens
 * PlayerActivity for a result, so the context passed in must be an Activity.
 */
package com.veldelix.utils

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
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
import com.veldelix.database.PostRepository
import com.veldelix.service.AbPlayerService

import java.io.File

class NotificationAdapter(private val mContext: Context): RecyclerView.Adapter<NotificationAdapter.ViewHolder>() {

    /**
     * Stays null until setPosts is called; getItemCount reports 0 meanwhile, so no row is bound
     * before then.
     */
    private var posts: ArrayList<Post>? = null

    class ViewHolder(
        itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        var itemImage: ImageView = itemView.findViewById(R.id.post_image)
        var itemTitle: TextView = itemView.findViewById(R.id.post_title)
        var itemAuthor: TextView = itemView.findViewById(R.id.author)
        var itemTerm: TextView = itemView.findViewById(R.id.term)
        var itemNumber: TextView = itemView.findViewById(R.id.chapter)
        var itemDate: TextView = itemView.findViewById(R.id.date)
        init {
            // Wraps the layout params the inflater derived from the parent so that margins can be
            // set on them; setMargins takes pixels.
            val layoutParams = ViewGroup.MarginLayoutParams(itemView.layoutParams)
            layoutParams.setMargins(5, 10, 5, 10)
            itemView.layoutParams = layoutParams
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val view: View = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.cardview_notification_book, viewGroup, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        viewHolder.itemTitle.text = posts!![position].title
        viewHolder.itemAuthor.text = posts!![position].author
        viewHolder.itemTerm.text = posts!![position].terms
        viewHolder.itemNumber.text = posts!![position].numberofchapters.toString()
        viewHolder.itemDate.text = posts!![position].date
        onSetImageViewOnline(position, posts!![position].getpID(), viewHolder)

        viewHolder.itemView.setOnClickListener {

            if (isInternetAvailable(mContext)) {

                // Reads absoluteAdapterPosition at tap time instead of the bound position, because
                // deleteItem's notifyItemRemoved shifts later rows without rebinding them, which
                // would leave a captured position stale.
                PostSingleton.instance.post = posts!![viewHolder.absoluteAdapterPosition]
                // post and audioTrack now reference the same object, so this status change is seen
                // through both.
                PostSingleton.instance.post!!.status = 0
                PostSingleton.instance.audioTrack = posts!![viewHolder.absoluteAdapterPosition]

                PostSingleton.instance.speed = 1f
                // This resource string is a class name, compared against the class name of each
                // running service.
                val PlayerServer = mContext.resources.getString(R.string.player_server)
                if (isPlayerServiceRunning(PlayerServer)) {
                    mContext.stopService(Intent(mContext, AbPlayerService::class.java))
                }

                // Request code 1001 lets the hosting activity tell this result apart from others
                // it receives.
                val intent = Intent(mContext, PlayerActivity::class.java)
                (mContext as Activity).startActivityForResult(intent, 1001)
            }
            else
                Toast.makeText(mContext, "Vui lòng kiểm tra kết nối mạng!", Toast.LENGTH_LONG).show()

        }
    }
    private fun isPlayerServiceRunning(serviceClassname: String): Boolean {
        val activityManager = mContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Int.MAX_VALUE asks for every running service the system reports, so the scan is not cut
        // short by a count limit.
        for (service in activityManager.getRunningServices(
            Int.MAX_VALUE
        )){
            if (serviceClassname == service.service.className){
                return true
            }
        }
        return false
    }

    override fun getItemCount(): Int {
        return posts?.size ?: 0
    }

    fun setPosts(posts: List<Post>) {
        // Keeps the caller's list object itself, so deleteItem's removeAt also shrinks the list
        // the caller holds.
        this.posts = posts as ArrayList<Post>
        notifyDataSetChanged()
    }

    fun deleteItem(position: Int) {
        val postRepository = PostRepository(mContext)
        // The post is read before removeAt so the repository deletes the same item that leaves the
        // list; notifyItemRemoved then animates just that row.
        postRepository.deletePost(posts!![position])
        posts!!.removeAt(position)
        notifyItemRemoved(position)
    }

    private fun onSetImageViewOnline(position: Int, pID: Int, viewHolder: ViewHolder) {
        val contextWrapper = ContextWrapper(mContext)
        val directory = contextWrapper.getDir("audiobooks_thumbnails", Context.MODE_PRIVATE)
        // Cached files are named by pID, so post 42 is looked up as audiobook_42.jpg in the
        // private thumbnails directory.
        val filename = "audiobook_$pID.jpg"
        val file = File(directory, filename)
        if (file.exists()) {
            val bitmap = BitmapFactory.decodeFile(file.absolutePath)
            viewHolder.itemImage.setImageBitmap(bitmap)
            viewHolder.itemImage.tag = null
        }
        else {
            val sharedPreferences = mContext.getSharedPreferences(
                "user_infor",
                Context.MODE_PRIVATE
            )
            val domain = sharedPreferences.getString("domain", "books.example")
            val link: String =
                "https://" + domain + "/vietnamese/images/vietnamese/" + posts!![position].thumbnailLink
            // DownloadImage is given this card's image view together with the link and the pID as
            // a string.
            DownloadImage(
                mContext,
                viewHolder.itemImage,
                link,
                "" + pID,
                2
            )
        }
    }
}
