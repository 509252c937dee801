/*
 * Shows search results as the same fixed-size book cards, with the list held inside the adapter.
 * The list is filled through setPosts and emptied with resetRecyclerView. When the device is
 * online, a tap stores the post in PostSingleton and sends a view-count request. It then starts
 * PostInfoActivity with the post packed into extras and expects a result under request code 1001.
 * Thumbnails come from the private cache whenever the file exists, and are downloaded otherwise.
 */
package com.veldelix.utils

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.veldelix.PostInfoActivity
import com.veldelix.R
import com.veldelix.database.Post
import com.veldelix.stringrequest.UpdateViewRequest

import java.io.File

//Xét giá trị status cho item:
//1. status=0: open activity mới với thông tin audiobook
class SearchRecyclerViewAdapter(private val mContext: Context) :
    RecyclerView.Adapter<SearchRecyclerViewAdapter.ViewHolder>() {
    private val cardWidth: Int = getCardWidth()
    private val cardHeight: Int = cardWidth * 158 / 90
    /**
     * This stays null until setPosts first receives a list; getItemCount counts null as zero
     * items.
     */
    private var mPost: ArrayList<Post>? = null
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var itemImage: ImageView = itemView.findViewById(R.id.book_img_id)
        var itemTile: TextView = itemView.findViewById(R.id.book_tile_id)
        var status: TextView = itemView.findViewById(R.id.status)

        init {
            // The fixed card size is applied before the margin params are built from it, so the
            // width and height carry over and 5- and 10-pixel margins are added.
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
        // Unlike the author adapter, the full state here shows a literal string instead of a
        // string resource.
        if (mPost!![i].isFull == 0) viewHolder.status.text = "Phần " + mPost!![i].numberofchapters else viewHolder.status.text = "Full"
        viewHolder.itemView.setOnClickListener {
            if (isInternetAvailable(mContext) ) {
                // The position is read at tap time, because rows may have shifted since binding.
                // The singleton is set and the view counted before the activity starts.
                PostSingleton.getInstance().post = mPost!![viewHolder.absoluteAdapterPosition]
                PostSingleton.getInstance().post!!.status = 0
                updateView(mPost!![viewHolder.absoluteAdapterPosition].getpID())
                val intent = Intent(mContext, PostInfoActivity::class.java)
                intent.putExtras(ConvertObject(mPost!![viewHolder.absoluteAdapterPosition]).bundle)
                (mContext as Activity).startActivityForResult(intent, 1001)
            }
            else Toast.makeText(mContext, "Không có kết nối mạng internet", Toast.LENGTH_LONG).show()
        }
    }

    override fun getItemCount(): Int = if (mPost == null) 0 else mPost!!.size

    private fun onSetImageViewOnline(i: Int, pID: Int, viewHolder: ViewHolder){

        val cw = ContextWrapper(mContext)
        val directory = cw.getDir("audiobooks_thumbnails", Context.MODE_PRIVATE)
        val myPath = File(directory, "audiobook_" + pID + ".jpg")
        // There is no size check here, unlike the author adapter: any existing file is decoded,
        // and only a missing file leads to a download.
        if(myPath.exists()){
            val bitmap: Bitmap? = BitmapFactory.decodeFile(myPath.absolutePath)
            viewHolder.itemImage.setImageBitmap(bitmap)
            viewHolder.itemImage.tag = null
        }else{
            val domain : String? = mContext.getSharedPreferences("user_infor", Context.MODE_PRIVATE).getString("domain", "audiostories.example")
            val img = "https://" + domain + "/vietnamese/images/vietnamese/" + mPost!![i].thumbnailLink
            DownloadImage(mContext, viewHolder.itemImage , img, pID.toString(), 2)
        }
    }

    /**
     * The calculation matches the author adapter: a 1080-pixel screen gives cards 253 wide and 444
     * tall.
     */
    private fun getCardWidth(): Int {
        val screenWidth = Resources.getSystem().displayMetrics.widthPixels
        val offset = (screenWidth * 0.0625).toInt()
        return (screenWidth - offset) / 4
    }

    fun setPosts(posts: List<Post>?){
        if(posts != null){
            // A null argument keeps the current items. Any other list is cast to ArrayList, so
            // callers pass that type.
            this.mPost = posts as ArrayList<Post>?
            notifyDataSetChanged()
        }
    }

    fun resetRecyclerView()
    {
        // The redraw is skipped when the list is already empty. Otherwise a new empty list
        // replaces the old one, so the list handed to setPosts is left unchanged.
        if (itemCount != 0) {
            mPost = ArrayList<Post>()
            notifyDataSetChanged()
        }
    }

    /**
     * The response body is ignored and errors are only logged, so a failed count never blocks
     * opening the post. The request goes through the app's one Volley queue.
     */
    private fun updateView(post_id: Int) {
        val domain: String? = mContext.getSharedPreferences("user_infor", Context.MODE_PRIVATE).getString("domain", "audiostories.example")
        // The post id is sent to a fixed script path on the host stored in the "domain"
        // preference.
        val url = "https://" + domain + "/vietnamese/android/bachtruyen_v4/update_view_request.php"

        val responseListener = Response.Listener<String> {

        }

        val errorListener = Response.ErrorListener { error -> Log.d("TAG", "ERROR") }

        val updateViewRequestRequest: StringRequest = UpdateViewRequest(url, post_id.toString(),  responseListener, errorListener)

        val queue = RequestQueueSingleton.getInstance(mContext)
        queue!!.add(updateViewRequestRequest)
    }
}
