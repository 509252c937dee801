/*
 * Posts a user's name, id and email as form fields to the URL and returns the server reply string
 * to listener.
 */
package com.veldelix.stringrequest

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

class InsertUserRequest(url: String, name: String, id:String ,email:String,
                        listener: Response.Listener<String>?,
                        errorListener: Response.ErrorListener?) : StringRequest(Request.Method.POST,url,listener,errorListener) {
    private val params: MutableMap<String, String> = HashMap()

    init {
        params.put("name", name)
        // Every value goes through unchecked; an empty string is sent as an empty field.
        params.put("id", id)
        params.put("email",email)
    }
    override fun getParams(): MutableMap<String, String> {
        return params
    }
}
