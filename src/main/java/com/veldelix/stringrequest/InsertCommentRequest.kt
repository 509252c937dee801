/*
 * Posts a top-level comment for post_id, with its text and the author's name and id. The reply
 * text is passed to listener.
 */
package com.veldelix.stringrequest

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

class InsertCommentRequest(url: String, post_id: String, comment:String,userName:String,userID:String,
                           listener: Response.Listener<String>?,
                           errorListener: Response.ErrorListener?) : StringRequest(Request.Method.POST,url,listener,errorListener) {
    private val params: MutableMap<String, String> = HashMap()

    init {
        // This matches the child-comment request except that it keys on post_id instead of
        // comment_id.
        params.put("post_id", post_id)
        params.put("comment", comment)
        params.put("user_name",userName)
        params.put("user_id",userID)
    }
    override fun getParams(): MutableMap<String, String> {
        return params
    }
}
