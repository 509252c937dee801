/*
 * Fetches a page of comments for an item from a web endpoint and publishes them through two
 * LiveData holders, the comment list and a total count, which callers observe rather than receive
 * as return values. getComments or getCommentList starts a background coroutine that builds and
 * queues a Volley request. The response listener parses the reply, posts both values and sends one
 * of two local broadcast actions. Every fetch replaces the whole list rather than appending to it,
 * and the same two holders are shared by all calls on one instance.
 */
package com.veldelix.database

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.android.volley.Response
import com.veldelix.utils.RequestQueueSingleton
import com.veldelix.stringrequest.GetCommentRequest
import com.veldelix.utils.Comment
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class CommentRepository(private val context: Context) {

    /**
     * Shared by every fetch; each reply that parses fully overwrites it with only the page parsed
     * from that reply.
     */
    private val comments = MutableLiveData<List<Comment>>()
    /**
     * Total comment count including replies; it starts at 0 so observers see a number before any
     * reply arrives.
     */
    private val count = MutableLiveData <Int>()

    init {
        // setValue is used here rather than postValue, and LiveData allows direct writes only on
        // the main thread, so the repository has to be constructed there.
        count.value = 0
    }

    /**
     * Returns the holder at once. Its value changes later, when the request completes, so callers
     * must observe it rather than read it right away.
     */
    fun getComments(id: Int, offset: Int): MutableLiveData<List<Comment>> {
        getCommentList(id, offset)
        return comments
    }

    fun getCount(): MutableLiveData<Int> {
        return count
    }

    /**
     * The coroutine only builds and queues the request. Volley runs it and calls the listener
     * later, so the launch finishes long before any data is posted.
     */
    @OptIn(DelicateCoroutinesApi::class)
    fun getCommentList(id: Int, offset: Int) {
        GlobalScope.launch {

            val listener = Response.Listener<String> { response ->

                if (response == "no_more") {
                    // A 'no_more' reply leaves both holders as they were and only sends the
                    // broadcast, so the page already shown stays in place.
                    val localIntent = Intent("hide_bottom_loader")
                    LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent)

                } else if (response == "empty") {
                    // An 'empty' reply clears both holders: the count becomes 0 and the list
                    // becomes empty.
                    getCount().postValue(0)
                    comments.postValue(ArrayList())
                    val localIntent = Intent("hide_bottom_loader")
                    LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent)

                } else
                    try {
                        // The reply is an object whose 'comment' and 'number' members are strings
                        // that themselves hold JSON or a number, so each is parsed a second time.
                        val responseObj = JSONObject(response)
                        val global_comments = responseObj.getString("comment")
                        val jsonArray_gc = JSONArray(global_comments)

                        val numberText = responseObj.getString("number")
                        // Starts from the server's number and grows by the length of each reply
                        // list below; for example, number "5" with one comment carrying two
                        // replies ends at 7.
                        var number: Int = numberText.toInt()

                        val listComments = ArrayList<Comment>()

                        for (i in 0 until jsonArray_gc.length()) {

                            val items: MutableList<Comment>?
                            val childItem = jsonArray_gc.getJSONObject(i).getString("child_comment")
                            // Check child_comment
                            if (childItem == "empty")
                                // A literal 'empty' marks a comment without replies, and its
                                // Comment then gets null instead of an empty list.
                                items = null

                            else {
                                // Get child_comment
                                items = ArrayList()
                                val child_comment = jsonArray_gc.getJSONObject(i).getString("child_comment")
                                val jsonArray_cc = JSONArray(child_comment)

                                number += jsonArray_cc.length()

                                // Replies are built with a null child list, so nesting stops at
                                // one level.
                                for (j in 0 until jsonArray_cc.length()) {
                                    // Get detail child comment
                                    val ccomment_id = jsonArray_cc.getJSONObject(j).getString("child_comment_id").toInt()
                                    val cuser_id = jsonArray_cc.getJSONObject(j).getString("child_user_id")
                                    val cuser_name = jsonArray_cc.getJSONObject(j).getString("child_user_name")
                                    val cmt_content =  jsonArray_cc.getJSONObject(j).getString("child_comment")
                                    val clike_count =  jsonArray_cc.getJSONObject(j).getString("child_like_count").toInt()
                                    val cmt_date =  jsonArray_cc.getJSONObject(j).getString("child_date")

                                    items.add(
                                        Comment(
                                            ccomment_id,
                                            cuser_id,
                                            cuser_name,
                                            cmt_content,
                                            clike_count,
                                            cmt_date,
                                            null
                                        )
                                    )
                                }
                            }

                            // Get comment detail
                            val comment_id = jsonArray_gc.getJSONObject(i).getString("comment_id").toInt()
                            // A parent's fields are read after its replies. A missing key or a
                            // non-numeric count in either throws and drops the whole page.
                            val user_id = jsonArray_gc.getJSONObject(i).getString("user_id")
                            val user_name = jsonArray_gc.getJSONObject(i).getString("user_name")
                            val cmt_content_gc =  jsonArray_gc.getJSONObject(i).getString("comment")
                            val like_count_gc =  jsonArray_gc.getJSONObject(i).getString("like_count").toInt()
                            val cmt_date_gc =  jsonArray_gc.getJSONObject(i).getString("date")

                            listComments.add(
                                Comment(
                                    comment_id,
                                    user_id,
                                    user_name,
                                    cmt_content_gc,
                                    like_count_gc,
                                    cmt_date_gc,
                                    items
                                )
                            )
                        }

                        // postValue is used because the listener may run off the main thread. It
                        // hands the value to the main thread later, and if two posts come before
                        // that happens, only the last one is delivered.
                        comments.postValue(listComments)
                        getCount().postValue(number)

                        // 'comment_loadmore' is sent only after a reply parsed fully; an exception
                        // in the try block sends no broadcast and posts nothing.
                        val localIntent = Intent("comment_loadmore")
                        LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent)
                    } catch (e: Exception) {
                    }
            }

            val sharedPreferences = context.getSharedPreferences("user_infor", Context.MODE_PRIVATE)
            // The host comes from the 'domain' preference in 'user_infor', with a built-in default
            // when the key is absent.
            val domain = sharedPreferences.getString("domain", "app-host.example")
            val data_url = "https://" + domain + "/vietnamese/android/bachtruyen_v4/get_comment_requests.php"

            // Network errors are only logged; neither holder changes and no broadcast is sent.
            val errorListener = Response.ErrorListener { Log.d("TAG", "ERROR") }

            // id and offset are passed as strings; GetCommentRequest decides how they are sent.
            val getCommentRequest = GetCommentRequest(
                data_url,
                id.toString(),
                offset.toString(),
                listener,
                errorListener
            )
            val queue = RequestQueueSingleton.getInstance(context)
            queue.add(getCommentRequest)
        }
    }
}
