/*
 * Posts the unlocked flag plus a fixed version field to the URL. The reply string is delivered to
 * listener.
 */
package com.veldelix.stringrequest

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

class GetHomePostsRequest(url: String,unlocked:String,listener: Response.Listener<String>?,
                          errorListener: Response.ErrorListener?) : StringRequest(Request.Method.POST, url, listener, errorListener) {
    private val params: MutableMap<String, String> = HashMap()

    init {
        params.put("unlocked",unlocked)
        // The version value is hard-coded as the string 47, and no constructor argument can change
        // it.
        params.put("version","47")
    }
    override fun getParams(): MutableMap<String, String> {
        return params
    }
}
