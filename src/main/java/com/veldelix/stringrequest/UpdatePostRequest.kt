/*
 * Posts two strings, postIds and listnumbers, as form fields to the URL and passes the server
 * reply to listener.
 */
package com.veldelix.stringrequest

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

class UpdatePostRequest(url: String, postIds: String,listnumbers:String, listener: Response.Listener<String>?,
                        errorListener: Response.ErrorListener?) : StringRequest(Request.Method.POST,url,listener,errorListener) {
    private val params: MutableMap<String, String> = HashMap()

    init {
        // Both values are sent as single fields; any list format inside them is left to the
        // caller.
        params.put("postIds", postIds)
        params.put("listnumbers", listnumbers)
    }
    override fun getParams(): MutableMap<String, String> {
        return params
    }
}
