/*
 * Binds a list of Channel objects to square cards in a RecyclerView. Each card shows the channel
 * name and an image loaded with Glide from a URL built from a host stored in shared preferences
 * plus the channel's link. Tapping a card opens DetailsChannelActivity with the channel name and
 * request code 1001 when isInternetAvailable reports a connection; otherwise a toast is shown. The
 * card size is computed once from the full screen width and applied by each ViewHolder when it is
 * created.
 */
package com.veldelix.utils

import android.app.Activity
import android.content.Context
import android.content.Context.MODE_PRIVATE
import android.content.Intent
import android.content.res.Resources
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.veldelix.DetailsChannelActivity
import com.veldelix.R
import com.safedk.android.utils.Logger

class ChannelRecyclerAdapter(
    private val mContext: Context,
    private val channelList: ArrayList<Channel>
) :
    RecyclerView.Adapter<ChannelRecyclerAdapter.ViewHolder>() {

    private val cardWidth: Int

    init {
        val metrics = Resources.getSystem().displayMetrics
        // Fits two cards per row after reserving 60 pixels: a 1080-pixel-wide screen gives (1080 -
        // 60) / 2 = 510 pixels per side. The width comes from the system display metrics, not from
        // mContext.
        cardWidth = (metrics.widthPixels - 60) / 2
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val inflater: LayoutInflater = LayoutInflater.from(viewGroup.context)
        val view = inflater.inflate(R.layout.cardview_item_channel, viewGroup, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.nameItem.text = channelList[position].name

        // The host is re-read on every bind, so a changed preference affects the next rows bound;
        // when the key is absent the default host is used.
        val domain = mContext.getSharedPreferences("user_infor", MODE_PRIVATE)
            .getString("domain", "stories.example")
        val root = "https://$domain/vietnamese/images/channel/"
        // A channel link of "abc" yields root + "abc.jpg".
        val imgLink = root + channelList[position].link + ".jpg"
        Glide.with(mContext)
            .load(imgLink)
            .into(holder.imageItem)
        // The listener captures the bind-time position and keeps using that index until the holder
        // is rebound.
        holder.itemView.setOnClickListener {
            if (isInternetAvailable(mContext)) {
                val intent = Intent(mContext, DetailsChannelActivity::class.java)
                intent.putExtra("channel_name", channelList[position].name)
                // The cast requires mContext to be an Activity; any other Context type throws
                // ClassCastException on click.
                startActivityForResult(
                    mContext as Activity,
                    intent,
                    1001
                )
            } else {
                Toast.makeText(mContext, "Không có kết nối mạng", Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun getItemCount(): Int {
        return channelList.size
    }

    companion object {
        // Logging wrapper around Activity.startActivityForResult that ignores a null intent
        @JvmStatic
        fun startActivityForResult(
            activity: Activity,
            intent: Intent?,
            requestCode: Int
        ) {
            // Logging happens before the null check, so a null intent is still logged even though
            // no activity starts.
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V")
            if (intent == null) {
                return
            }
            activity.startActivityForResult(intent, requestCode)
        }
    }

    inner class ViewHolder(viewItem: View) : RecyclerView.ViewHolder(viewItem) {
        var nameItem: TextView = viewItem.findViewById(R.id.channel_tile_id)
        var imageItem: ImageView = viewItem.findViewById(R.id.channel_img_id)

        init {
            itemView.layoutParams = LinearLayout.LayoutParams(
                cardWidth,
                cardWidth
            )
            // Copying into MarginLayoutParams keeps the cardWidth square size set above and adds
            // 20-pixel horizontal and 10-pixel vertical margins.
            val lp = ViewGroup.MarginLayoutParams(itemView.layoutParams)
            lp.setMargins(20, 10, 20, 10)
            itemView.layoutParams = lp
        }
    }
}
