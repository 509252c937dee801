/*
 * Posts a single form field, unlocked, to the given URL and passes the reply text to listener, or
 * the failure to errorListener.
 */
package com.veldelix.stringrequest

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

class GetChannelList(url:String, unlocked:String, listener: Response.Listener<String>?,
                     errorListener: Response.ErrorListener?) : StringRequest(Request.Method.POST,url,listener,errorListener) {
    private val params: MutableMap<String, String> = HashMap()
    init {
        params.put("unlocked",unlocked)
    }

    /**
     * Volley calls this when it builds the body and url-encodes each entry. The same map is
     * returned every time, so it holds only the one entry set in init.
     */
    override fun getParams(): MutableMap<String, String> {
        return params
    }
}
