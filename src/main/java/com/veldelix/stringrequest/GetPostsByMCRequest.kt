/*
 * Posts one form field, pID, to the URL and gives the response string to listener.
 */
package com.veldelix.stringrequest

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

class GetPostsByMCRequest(url: String,pID:String,
                          listener: Response.Listener<String>?,
                          errorListener: Response.ErrorListener?) : StringRequest(Request.Method.POST, url, listener, errorListener) {
    private val params: MutableMap<String, String> = HashMap()

    init {
        // The key is pID, with that exact casing.
        params.put("pID", pID)
    }
    override fun getParams(): MutableMap<String, String> {
        return params
    }
}
