/*
 * Posts a like count for a comment, with the comment id and user id, and returns the reply text to
 * listener.
 */
package com.veldelix.stringrequest

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

class UpdateLikeCommentRequest(url: String,
                               comment_id: String, likeCount:String,user_id:String, listener: Response.Listener<String>?,
                               errorListener: Response.ErrorListener?)
    : StringRequest(Request.Method.POST,url,listener,errorListener){
    private val params: MutableMap<String, String> = HashMap()

    init {
        params.put("comment_id", comment_id)
        // It sends the same three keys as the child-comment like request, so only the URL tells
        // the two apart.
        params.put("like_count", likeCount)
        params.put("user_id",user_id)
    }
    override fun getParams(): MutableMap<String, String> {
        return params
    }
}
