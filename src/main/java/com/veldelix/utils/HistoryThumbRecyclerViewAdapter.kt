/*
 * Shows a list of Post records as fixed-size cards. Each card has a title and a thumbnail, read
 * from app-private storage or fetched by URL when no local file exists. Tapping a card stores the
 * post in PostSingleton, stops the player service if it is running, and opens PlayerActivity for a
 * result. In clear mode each card shows a delete control: it removes the post through
 * PostRepository, deletes the post's chapter files in a coroutine, and wraps that work in show and
 * hide waiting-dialog local broadcasts. setPosts supplies the list and onControllerClear toggles
 * clear mode, and both redraw every item.
 */
package com.veldelix.utils

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.res.Resources
import android.graphics.BitmapFactory
import android.os.Environment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.veldelix.PlayerActivity
import com.veldelix.R
import com.veldelix.database.Post
import com.veldelix.database.PostRepository
import com.veldelix.service.AbPlayerService
import java.io.File
import java.lang.ref.WeakReference
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class HistoryThumbRecyclerViewAdapter(private val mContext: Context) :
    RecyclerView.Adapter<HistoryThumbRecyclerViewAdapter.ViewHolder>() {
    /**
     * Null until setPosts runs; getItemCount reports 0 until then, so binding never reads it
     * early.
     */
    private var mPost: ArrayList<Post>? = null
    /**
     * When true, every bound card shows its delete button and overlay.
     */
    private var isClear = false
    /**
     * Computed once at construction from the screen width; a 1080 px screen gives padding 67 and
     * width (1080-67)/4 = 253.
     */
    private val cardWidth: Int = getCardWidth()
    /**
     * Keeps a fixed 90:158 width-to-height ratio; a width of 253 gives 253*158/90 = 444 px.
     */
    private val cardHeight: Int = cardWidth * 158 / 90
    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {
        val v = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.history_cardview_item_book, viewGroup, false)
        return ViewHolder(v)
    }

    /**
     * Sets the title, thumbnail, clear-mode visibility and both click listeners again each time a
     * holder is reused for a position.
     */
    override fun onBindViewHolder(viewHolder: ViewHolder, i: Int) {
        viewHolder.itemTile.text = mPost!![i].title
        onSetImageViewOnline(i, mPost!![i].pID, viewHolder)
        if (isClear) {
            viewHolder.itemClear.visibility = View.VISIBLE
            viewHolder.frameLayout.visibility = View.VISIBLE
        } else {
            viewHolder.itemClear.visibility = View.GONE
            viewHolder.frameLayout.visibility = View.GONE
        }
        viewHolder.itemClear.setOnClickListener {
            // Shows the waiting dialog first; DeteleFileAsyncTask sends the matching hide
            // broadcast when its coroutine ends.
            LocalBroadcastManager.getInstance(mContext)
                .sendBroadcast(Intent("show_waiting_delete_dialog"))
            val postRepository = PostRepository(mContext)
            postRepository.deletePost(mPost!![i])
            // Constructing the object starts the deletion, and it copies the post's id, status and
            // chapter count before the item is removed from the list below.
            DeteleFileAsyncTask(mContext, mPost!![i])
            mPost!!.removeAt(i)
            notifyDataSetChanged()
        }
        viewHolder.itemView.setOnClickListener {
            // Reads the holder's current position, so the post matches the card after list
            // changes. Posts with status 3 skip the connectivity check, and for other posts it
            // only shows a toast while playback still proceeds.
            if (mPost!![viewHolder.absoluteAdapterPosition].status != 3) {
                if (!isInternetAvailable(mContext)) {
                    val toast =
                        Toast.makeText(
                            mContext,
                            "Không có kết nối mạng internet",
                            Toast.LENGTH_LONG
                        )
                    toast.show()
                }
            }
            PostSingleton.getInstance()?.post = mPost!![viewHolder.absoluteAdapterPosition]
            val playerServer: String = mContext.resources.getString(R.string.player_server)
            // Stops a running player service before PlayerActivity opens for the newly chosen
            // post.
            if (isPlayerServiceRunning(playerServer)) {
                val intentStopService = Intent(mContext, AbPlayerService::class.java)
                mContext.stopService(intentStopService)
            }
            PostSingleton.getInstance()?.audioTrack = mPost!![viewHolder.absoluteAdapterPosition]
            PostSingleton.getInstance()?.speed = 1.0f
            val intent = Intent(mContext, PlayerActivity::class.java)
            (mContext as Activity).startActivityForResult(intent, 1001)
        }
    }

    override fun getItemCount(): Int {
        return if (mPost != null) mPost!!.size else 0
    }

    /**
     * Looks for audiobook_<pID>.jpg in the private audiobooks_thumbnails directory; pID 42 checks
     * audiobook_42.jpg.
     */
    private fun onSetImageViewOnline(i: Int, pID: Int, viewHolder: ViewHolder) {
        val cw = ContextWrapper(mContext)
        val directory = cw.getDir("audiobooks_thumbnails", Context.MODE_PRIVATE)
        val nameFile = "audiobook_" + pID + ".jpg"
        val file = File(directory, nameFile)
        if (file.exists()) {
            val bitmap = BitmapFactory.decodeFile(file.absolutePath)
            viewHolder.itemImage.setImageBitmap(bitmap)
            // Clears any tag left on the reused ImageView when the local file is shown.
            viewHolder.itemImage.tag = null
        } else {
            val sharedPreferences =
                mContext.getSharedPreferences("user_infor", Context.MODE_PRIVATE)
            // The host comes from the user_infor preferences and falls back to a default domain
            // when no "domain" key is stored.
            val domain = sharedPreferences.getString("domain", "audiobooks.example")
            val image_url =
                "https://" + domain + "/vietnamese/images/vietnamese/" + mPost!![i].thumbnailLink
            DownloadImage(mContext, viewHolder.itemImage, image_url, pID.toString() + "", 2)
        }
    }

    /**
     * Splits the screen width, minus 6.25% padding, into four equal columns.
     */
    private fun getCardWidth(): Int {
        val width = Resources.getSystem().displayMetrics.widthPixels
        val padding = (width * 0.0625).toInt()
        return (width - padding) / 4
    }

    fun setPosts(posts: List<Post>) {
        // This is a cast, not a copy, so later deletions change the caller's list; callers must
        // pass an ArrayList, because any other List type throws ClassCastException here.
        mPost = posts as ArrayList<Post>?
        notifyDataSetChanged()
    }

    fun onControllerClear(isShow: Boolean) {
        isClear = isShow
        notifyDataSetChanged()
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var itemImage: ImageView = itemView.findViewById(R.id.book_img_id)
        var itemTile: TextView = itemView.findViewById(R.id.book_tile_id)
        var itemClear: ImageView = itemView.findViewById(R.id.clear)
        var frameLayout: FrameLayout = itemView.findViewById(R.id.framelayout)

        /**
         * Fixes each card at cardWidth by cardHeight, then wraps those params to add 5 px side
         * margins and 10 px top and bottom margins.
         */
        init {
            itemView.layoutParams = LinearLayout.LayoutParams(cardWidth, cardHeight)
            val params = ViewGroup.MarginLayoutParams(itemView.layoutParams)
            params.setMargins(5, 10, 5, 10)
            itemView.layoutParams = params
        }
    }

    private fun isPlayerServiceRunning(serviceClassname: String): Boolean {
        val manager = mContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Int.MAX_VALUE asks for every running service; returns true at the first class name equal
        // to the one from resources.
        for (service in manager.getRunningServices(Int.MAX_VALUE)) {
            if (serviceClassname == service.service.className) {
                return true
            }
        }
        return false
    }
    /**
     * Starts deleting as soon as it is constructed; it holds the context only weakly and keeps
     * just the post fields it needs.
     */
    inner class DeteleFileAsyncTask(context: Context, post: Post) {
        private val contextReference: WeakReference<Context> = WeakReference(context)
        private val postID:Int = post.pID
        private val status = post.status
        private val numberOfChapters = post.numberofchapters
        init {
            doInBackground()
        }

        private fun doInBackground(){
            GlobalScope.launch {
                // Only posts with status 3 have chapter files removed; all others go straight to
                // the hide broadcast.
                if(status==3){
                    val path= Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                    // Files are named <postID>_<n>.mp3 in public Downloads; post 7 with 3 chapters
                    // tries 7_1.mp3, 7_2.mp3 and 7_3.mp3, and a count of 0 or less gives an empty
                    // range.
                    for (i in 1..numberOfChapters) {
                        val filename = "$postID" + "_" + i + ".mp3"
                        val file = File(path, filename)
                        if (file.exists()) {
                            val deleted = file.delete()
                            if (deleted) {
                                Log.d("delete", "Success")
                            } else {
                                Log.d("delete", "Error")
                            }
                        }
                    }
                }
                // Sent on both paths to dismiss the dialog the clear click showed; this needs the
                // context to still be reachable through the weak reference.
                LocalBroadcastManager.getInstance(contextReference.get()!!).sendBroadcast(Intent("hide_waiting_delete_dialog")
                )
            }
        }
    }
}
