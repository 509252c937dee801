/*
 * Posts type, query, index, unlocked and a fixed version field to the URL. The reply string is
 * delivered to listener.
 */
package com.veldelix.stringrequest

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

class GetPostsBySearchRequest(url: String
                              ,type:String,query:String,index:String,unlocked:String,
                              listener: Response.Listener<String>,
                              errorListener: Response.ErrorListener)
    : StringRequest(Request.Method.POST, url, listener, errorListener) {
    private val params: MutableMap<String, String> = HashMap()

    init {
        params.put("type", type)
        params.put("query", query)
        params.put("index", index)
        params.put("unlocked",unlocked)
        // Version is always sent as the literal 47.
        params.put("version","47")
    }
    override fun getParams(): MutableMap<String, String> {
        return params
    }
}
