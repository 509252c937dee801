/*
 * Posts channel, index, type and unlocked as form fields to the URL and passes the reply string to
 * listener.
 */
package com.veldelix.stringrequest

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

class GetPostsByChannelRequest(url: String,unlocked:String,
                               channel: String,index:String,type:String,
                               listener: Response.Listener<String>?,
                               errorListener: Response.ErrorListener?) : StringRequest(Request.Method.POST, url, listener, errorListener) {
    private val params: MutableMap<String, String> = HashMap()

    init {
        params.put("channel", channel)
        params.put("index", index)
        params.put("type", type)
        // Unlike the category and search requests, no version field is added here, so only these
        // four keys are sent.
        params.put("unlocked",unlocked)
    }
    override fun getParams(): MutableMap<String, String> {
        return params
    }
}
