/*
 * Posts the unlocked flag, the user's id and a fixed version field to the URL, and passes the
 * reply string to listener.
 */
package com.veldelix.stringrequest

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

class UpdateApplicationRequest(url: String, unlocked: String,
                               userID: String,
                               listener: Response.Listener<String>?,
                               errorListener: Response.ErrorListener?) : StringRequest(Request.Method.POST, url, listener, errorListener) {
    private val params: MutableMap<String, String> = HashMap()

    init {
        params.put("unlocked",unlocked)
        // The key is userID in camelCase, while other requests in this package use user_id.
        params.put("userID", userID)
        // Version is the literal 47, the same value sent by the home, category and search
        // requests.
        params.put("version","47")
    }
    override fun getParams(): MutableMap<String, String> {
        return params
    }

}
