/*
 * Posts one form field, post_id, to the URL and delivers the response string to listener or the
 * error to errorListener.
 */
package com.veldelix.stringrequest

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

class UpdateViewRequest (url: String, post_id: String, listener: Response.Listener<String>?,
                         errorListener: Response.ErrorListener?) : StringRequest(Request.Method.POST, url, listener, errorListener) {
    private val params: MutableMap<String, String> = HashMap()

    init {
        params.put("post_id",post_id)
    }
    /**
     * Returns the map built in init, which Volley reads when it encodes the POST body.
     */
    override fun getParams(): MutableMap<String, String> {
        return params
    }

}
