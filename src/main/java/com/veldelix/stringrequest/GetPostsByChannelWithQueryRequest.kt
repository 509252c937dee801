/*
 * Posts a channel and a query string as form fields to the URL. The server's reply text is
 * delivered to listener.
 */
package com.veldelix.stringrequest

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

class GetPostsByChannelWithQueryRequest(url: String,
                                        channel: String,query:String,
                                        listener: Response.Listener<String>?,
                                        errorListener: Response.ErrorListener?) : StringRequest(Request.Method.POST, url, listener, errorListener) {
    private val params: MutableMap<String, String> = HashMap()

    init {
        params.put("channel", channel)
        // Volley url-encodes the query when it builds the body, so the caller passes it unencoded.
        params.put("query", query)

    }
    override fun getParams(): MutableMap<String, String> {
        return params
    }
}
