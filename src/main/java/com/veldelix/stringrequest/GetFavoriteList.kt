/*
 * Posts a user's id and email as form fields to the URL and returns the server reply as a string
 * to listener.
 */
package com.veldelix.stringrequest

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

class GetFavoriteList(url: String, user_id: String, email:String,
                      listener: Response.Listener<String>?,
                      errorListener: Response.ErrorListener?) : StringRequest(Request.Method.POST,url,listener,errorListener) {
    private val params: MutableMap<String, String> = HashMap()

    init {
        // The user_id argument is sent under the key id, not user_id, so the server must read id.
        params.put("id", user_id)
        params.put("email", email)
    }
    override fun getParams(): MutableMap<String, String> {
        return params
    }
}
