/*
 * Posts post_id and index as form fields to the given URL. The response string goes to listener,
 * and errors go to errorListener.
 */
package com.veldelix.stringrequest

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

class GetCommentRequest(url: String,
                        post_id: String, index: String, listener: Response.Listener<String>?,
                        errorListener: Response.ErrorListener?) : StringRequest(Request.Method.POST,url,listener,errorListener) {
    /**
     * The map is filled once in init and read by Volley through getParams. Both values are sent
     * exactly as the caller passed them.
     */
    private val params: MutableMap<String, String> = HashMap()

    init {
        params.put("post_id", post_id)
        params.put("index", index)
    }
    override fun getParams(): MutableMap<String, String> {
        return params
    }
}
