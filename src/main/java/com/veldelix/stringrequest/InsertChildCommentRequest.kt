/*
 * Posts a reply to an existing comment, keyed by comment_id, with its text and the author's name
 * and id. The server's reply string goes to listener.
 */
package com.veldelix.stringrequest

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

class InsertChildCommentRequest(url: String, comment_id: String, comment: String,userName:String,userID:String, listener: Response.Listener<String>?,
                                errorListener: Response.ErrorListener?) : StringRequest(Request.Method.POST,url,listener,errorListener) {
    private val params: MutableMap<String, String> = HashMap()

    init {
        params.put("comment_id", comment_id)
        params.put("comment", comment)
        // The camelCase arguments userName and userID are sent under the snake_case keys user_name
        // and user_id.
        params.put("user_name", userName)
        params.put("user_id",userID)
    }
    override fun getParams(): MutableMap<String, String> {
        return params
    }
}
