/*
 * Posts category, index, type, unlocked and a fixed version field to the URL. The reply text goes
 * to listener.
 */
package com.veldelix.stringrequest

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

class GetPostsByCategoryRequest(url: String,unlocked:String,
                                category: String,index:String,type:String,
                                listener: Response.Listener<String>?,
                                errorListener: Response.ErrorListener?) : StringRequest(Request.Method.POST, url, listener, errorListener) {
    /**
     * This is a HashMap, so the order of fields in the encoded body need not match the order of
     * the put calls.
     */
    private val params: MutableMap<String, String> = HashMap()

    init {
        params.put("category", category)
        params.put("index", index)
        params.put("type", type)
        // Version is always the literal 47, whatever the caller passes.
        params.put("version","47")
        params.put("unlocked",unlocked)
    }
    override fun getParams(): MutableMap<String, String> {
        return params
    }
}
