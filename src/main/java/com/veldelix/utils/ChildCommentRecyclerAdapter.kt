/*
 * Shows the replies under one parent comment and lets the user toggle a like on each. The liked
 * state is kept per adapter position in a SparseBooleanArray that lives only as long as this
 * adapter instance. Each tap updates the Comment's likeCount in place and redraws the row. It then
 * queues, through RequestQueueSingleton, a request carrying commentID, the new count and the reply
 * author's userID; the response is ignored and errors are only logged.
 */
package com.veldelix.utils

import android.content.Context
import android.content.Context.MODE_PRIVATE
import android.util.Log
import android.util.SparseBooleanArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Response
import com.veldelix.R
import com.veldelix.stringrequest.UpdateLikeChildCommentRequest

class ChildCommentRecyclerAdapter(
    private val context: Context,
    private val commentID: Int,
    private val comments: List<Comment>?
) :
    RecyclerView.Adapter<ChildCommentRecyclerAdapter.ViewHolder>() {
    private val checkLikeItem: SparseBooleanArray = SparseBooleanArray()

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val v =
            LayoutInflater.from(viewGroup.context).inflate(R.layout.comment_child_layout, viewGroup, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        // The force-unwrap is only reached when getItemCount is positive, which needs comments to
        // be non-null; the smart cast then lets later lines use comments without !!.
        viewHolder.avatarItem.setImageResource(
            avatarFunction(
                removeAccent(comments!![position].userName)
            )
        )
        viewHolder.userNameItem.text = comments[position].userName
        viewHolder.commentItem.text = comments[position].comment
        viewHolder.likeCountItem.text = comments[position].likeCount.toString()
        viewHolder.likeItem.setOnClickListener {
            // The position is read when the click happens rather than taken from the bind-time
            // argument.
            var likeCount = comments[viewHolder.absoluteAdapterPosition].likeCount
            // The first tap at a position marks it and increments the count; the next tap clears
            // the mark and decrements it. For example, a count of 4 goes to 5, then back to 4.
            if(!checkLikeItem.get(viewHolder.absoluteAdapterPosition,false)){
                checkLikeItem.append(viewHolder.absoluteAdapterPosition, true)
                comments[viewHolder.absoluteAdapterPosition].likeCount = ++likeCount
                notifyItemChanged(viewHolder.absoluteAdapterPosition)
            }else{
                checkLikeItem.delete(viewHolder.absoluteAdapterPosition)
                comments[viewHolder.absoluteAdapterPosition].likeCount = --likeCount
                notifyItemChanged(viewHolder.absoluteAdapterPosition)
            }
            // The request is sent on both like and unlike and carries the count already updated
            // above.
            val domain = context.getSharedPreferences("user_infor", MODE_PRIVATE)
                .getString("domain", "stories.example")
            val link =
                "https://$domain/vietnamese/android/bachtruyen_v4/update_like_child_comment_request.php"
            val responseListener =
                Response.Listener<String> { }

            val errorListener = Response.ErrorListener { Log.d("TAG", "ERROR") }
            val commentRequest = UpdateLikeChildCommentRequest(
                link,
                commentID.toString(),
                likeCount.toString(),
                comments[viewHolder.absoluteAdapterPosition].userID,
                responseListener,
                errorListener
            )
            val queue = RequestQueueSingleton.getInstance(context)
            queue.add(commentRequest)
        }
    }

    override fun getItemCount(): Int {
        return comments?.size ?: 0
    }

    class ViewHolder(viewItem: View) : RecyclerView.ViewHolder(viewItem) {
        var avatarItem: ImageView = viewItem.findViewById(R.id.avatar)
        var userNameItem: TextView = viewItem.findViewById(R.id.user)
        var commentItem: TextView = viewItem.findViewById(R.id.comment)
        var likeItem: TextView = viewItem.findViewById(R.id.like)
        var likeCountItem: TextView = viewItem.findViewById(R.id.count_like)

        init {
            // With recycling disabled, holders that scroll off are not reused for other positions,
            // so each row gets its own views.
            setIsRecyclable(false)
        }
    }
}
