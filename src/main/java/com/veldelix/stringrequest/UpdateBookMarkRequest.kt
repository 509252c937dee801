/*
 * Posts a bookmark for a user and post, made up of the chapter, chapter number, pass time, end
 * flag and favorite flag. The reply goes to listener.
 */
package com.veldelix.stringrequest

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

class UpdateBookMarkRequest(url: String, user_id: String, post_id:String,chapter:String,
                            numberChapter: String,passtime:String,isEnd:String,isFavorite:String = "false",
                        listener: Response.Listener<String>?, errorListener: Response.ErrorListener?) : StringRequest(Request.Method.POST, url, listener, errorListener) {
    private val params: MutableMap<String, String> = HashMap()

    init {
        params.put("user_id", user_id)
        params.put("post_id",post_id)
        params.put("chapter",chapter)
        // numberChapter is sent under the key number.
        params.put("number", numberChapter)
        params.put("passtime", passtime)
        params.put("isEnd",isEnd)
        params.put("isFavorite",isFavorite)
    }
    override fun getParams(): MutableMap<String, String> {
        return params
    }
}
