/*
 * Posts a like count for a child comment, together with the comment id and user id, and hands the
 * reply string to listener.
 */
package com.veldelix.stringrequest

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

class UpdateLikeChildCommentRequest(url: String,
                                    comment_id: String,likeCount:String,user_id:String,
                                    listener: Response.Listener<String>?,
                                    errorListener: Response.ErrorListener?)
    : StringRequest(Request.Method.POST,url,listener,errorListener){
    private val params: MutableMap<String, String> = HashMap()

    init {
        params.put("comment_id", comment_id)
        // The like count is sent under like_count exactly as the caller gives it, because this
        // class does no counting.
        params.put("like_count", likeCount)
        params.put("user_id",user_id)
    }
    override fun getParams(): MutableMap<String, String> {
        return params
    }
}
