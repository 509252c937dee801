/*
 * Binds an owned copy of a post's top-level comments to comment_layout rows, each with a like
 * toggle, a collapsible reply box and a nested reply list. A like tap changes likeCount in place,
 * records the state in checkLikeItem and sends the new total through RequestQueueSingleton. A
 * reply reads the signed-in user from the user_infor preferences and posts the reply. It then adds
 * the reply to the parent comment and rebinds that row once a response or error arrives. Click
 * handlers look up the comment from the holder's current position at tap time, so rows shifted by
 * inserts still route correctly.
 */
package com.veldelix.utils

import android.content.Context
import android.content.Context.MODE_PRIVATE
import android.content.Intent
import android.util.Log
import android.util.SparseBooleanArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Response
import com.veldelix.LoginFaceBookActivity
import com.veldelix.R
import com.veldelix.stringrequest.InsertChildCommentRequest
import com.veldelix.stringrequest.UpdateLikeCommentRequest
import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * Top-level comments of one post. Pages are appended with addListComment; a new comment goes on
 * top. Each row nests its replies in a ChildCommentRecyclerAdapter.
 */
class CommentRecyclerAdapter(
    private val context: Context,
    comments: List<Comment>?
) :
    RecyclerView.Adapter<CommentRecyclerAdapter.ViewHolder>() {
    /**
     * Copied into an ArrayList the adapter owns, so adds and clears never touch the caller's list,
     * and a null list starts empty.
     */
    private val comments: MutableList<Comment> = ArrayList(comments.orEmpty())

    /**
     * Liked state per comment id, held only in memory. Keyed by id rather than position because
     * addComment shifts the rows.
     */
    private val checkLikeItem: SparseBooleanArray = SparseBooleanArray()

    /**
     * Appends a page at the end: with 20 rows and a page of 10, rows 20 to 29 are announced as
     * inserted.
     */
    fun addListComment(list: List<Comment>) {
        val start = comments.size
        comments.addAll(list)
        notifyItemRangeInserted(start, list.size)
    }

    /**
     * Puts a new comment at position 0, which shifts every existing row down by one.
     */
    fun addComment(comment: Comment) {
        comments.add(0, comment)
        notifyItemInserted(0)
    }

    /**
     * Drops every comment and redraws the whole list instead of announcing a ranged removal.
     */
    fun resetList() {
        comments.clear()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val v =
            LayoutInflater.from(viewGroup.context).inflate(R.layout.comment_layout, viewGroup, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val c = comments[position]
        viewHolder.avatarItem.setImageResource(avatarFunction(removeAccent(c.userName)))
        viewHolder.userNameItem.text = c.userName
        viewHolder.commentItem.text = c.comment
        viewHolder.dateItem.text = c.date
        viewHolder.likeCountItem.text = c.likeCount.toString()
        // A fresh child adapter is built on every bind, given the parent id and its reply list.
        viewHolder.childRecycler.adapter = ChildCommentRecyclerAdapter(context, c.iD, c.childComment)

        viewHolder.likeItem.setOnClickListener {
            // The position is read when the user taps, not captured at bind, because addComment
            // shifts rows after binding.
            val comment = comments[viewHolder.absoluteAdapterPosition]
            // As in ChildCommentRecyclerAdapter: the first tap adds one, the next takes it back.
            if (!checkLikeItem.get(comment.iD, false)) {
                checkLikeItem.append(comment.iD, true)
                // The count changes locally first, and the server only receives the result.
                comment.likeCount++
            } else {
                checkLikeItem.delete(comment.iD)
                comment.likeCount--
            }
            notifyItemChanged(viewHolder.absoluteAdapterPosition)
            // Sends the count after the toggle, as an absolute value.
            val domain = context.getSharedPreferences("user_infor", MODE_PRIVATE)
                .getString("domain", "stories.example")
            val link =
                "https://$domain/vietnamese/android/bachtruyen_v4/update_like_comment_request.php"
            // The server's answer is ignored, and an error is only logged, so the local count
            // stays changed either way.
            val responseListener = Response.Listener<String> { }
            val errorListener = Response.ErrorListener { Log.d("TAG", "ERROR") }
            val likeRequest = UpdateLikeCommentRequest(
                link,
                comment.iD.toString(),
                comment.likeCount.toString(),
                comment.userID,
                responseListener,
                errorListener
            )
            RequestQueueSingleton.getInstance(context).add(likeRequest)
        }

        viewHolder.replyItem.setOnClickListener {
            viewHolder.replyLayout.visibility =
                if (viewHolder.replyLayout.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }

        viewHolder.replySend.setOnClickListener {
            onSendReply(viewHolder)
        }
    }

    /**
     * Same flow as PostInfoActivity.onSendComment: the answer is the new reply id, and on a network
     * error the reply is still shown locally with id 0.
     */
    private fun onSendReply(viewHolder: ViewHolder) {
        val sharedPref = context.getSharedPreferences("user_infor", MODE_PRIVATE)
        // An unsigned user is sent to the login screen and the reply is dropped, leaving the typed
        // text in the box.
        if (!sharedPref.getBoolean("signed", false)) {
            Toast.makeText(context, "Bạn cần đăng nhập tài khoản để có thể bình luận audiobook này.", Toast.LENGTH_LONG).show()
            val intent = Intent(context, LoginFaceBookActivity::class.java)
            // NEW_TASK is needed because the adapter holds the application context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            return
        }
        val replyContent = viewHolder.replyEdit.text.toString()
        // Only an exactly empty box is refused, so text made only of spaces still passes.
        if (replyContent == "") {
            Toast.makeText(context, "Nhập nội dung bình luận", Toast.LENGTH_LONG).show()
            return
        }
        // The parent is taken from the row's current position at the moment Send is tapped.
        val parent = comments[viewHolder.absoluteAdapterPosition]
        val userID = sharedPref.getString("id", "")!!
        val userName = sharedPref.getString("name", "")!!
        // Builds the reply locally with zero likes, today's date as yyyy-MM-dd and no replies of
        // its own, then adds it to the parent.
        val onReply = { id: Int ->
            val df = SimpleDateFormat("yyyy-MM-dd")
            parent.addChildComment(
                Comment(id, userID, userName, replyContent, 0, df.format(Calendar.getInstance().time), null)
            )
            // The parent may have moved or been cleared while the request ran.
            val index = comments.indexOf(parent)
            if (index >= 0) notifyItemChanged(index)
        }
        // An empty answer adds nothing, and any other answer is parsed as the new reply's id.
        val responseListener = Response.Listener<String> { response ->
            if (response != "") onReply(Integer.parseInt(response))
        }
        val errorListener = Response.ErrorListener { onReply(0) }
        val domain = sharedPref.getString("domain", "stories.example")
        val link =
            "https://$domain/vietnamese/android/bachtruyen_v4/insert_child_comment_request.php"
        val request = InsertChildCommentRequest(
            link, parent.iD.toString(), replyContent, userName, userID,
            responseListener, errorListener
        )
        RequestQueueSingleton.getInstance(context).add(request)
        // The box is cleared and hidden as soon as the request is queued, before any answer
        // arrives.
        viewHolder.replyEdit.setText("")
        viewHolder.replyLayout.visibility = View.GONE
    }

    override fun getItemCount(): Int {
        return comments.size
    }

    class ViewHolder(viewItem: View) : RecyclerView.ViewHolder(viewItem) {
        var avatarItem: ImageView = viewItem.findViewById(R.id.avatar)
        var userNameItem: TextView = viewItem.findViewById(R.id.user)
        var commentItem: TextView = viewItem.findViewById(R.id.comment)
        var dateItem: TextView = viewItem.findViewById(R.id.date)
        var likeItem: TextView = viewItem.findViewById(R.id.like)
        var likeCountItem: TextView = viewItem.findViewById(R.id.count_like)
        var replyItem: TextView = viewItem.findViewById(R.id.reply)
        var childRecycler: RecyclerView = viewItem.findViewById(R.id.child_recyclerview)
        var replyLayout: LinearLayout = viewItem.findViewById(R.id.reply_layout)
        var replyEdit: EditText = viewItem.findViewById(R.id.reply_edit)
        var replySend: TextView = viewItem.findViewById(R.id.reply_send)

        init {
            // Nested scrolling is off so the outer comment list handles the scroll gestures.
            childRecycler.layoutManager = LinearLayoutManager(viewItem.context)
            childRecycler.isNestedScrollingEnabled = false
            // Not recycled, as in ChildCommentRecyclerAdapter, so an open reply box stays with its
            // row.
            setIsRecyclable(false)
        }
    }
}
