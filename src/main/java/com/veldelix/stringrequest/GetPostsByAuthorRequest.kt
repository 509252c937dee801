/*
 * Posts one form field, author, to the URL and hands the response string to listener or the error
 * to errorListener.
 */
package com.veldelix.stringrequest

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

class GetPostsByAuthorRequest(url: String,
                              author: String, listener: Response.Listener<String>?,
                              errorListener: Response.ErrorListener?) : StringRequest(Request.Method.POST, url, listener, errorListener) {
    private val params: MutableMap<String, String> = HashMap()

    init {
        params.put("author", author)
    }
    /**
     * Returns the map built in init, which Volley encodes into the POST body.
     */
    override fun getParams(): MutableMap<String, String> {
        return params
    }

}
