/*
 * Posts a rating for a post, with the rating value, review text, user id and username. The reply
 * text goes to listener.
 */
package com.veldelix.stringrequest

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

class SendRatingRequest(url: String, user_id: String, rate:String,
                        post_id:String,reviewString:String, username: String,
                        listener: Response.Listener<String>?, errorListener: Response.ErrorListener?) : StringRequest(Request.Method.POST, url, listener, errorListener) {
    private val params: MutableMap<String, String> = HashMap()

    init {
        params.put("user_id", user_id)
        // The rate value is a String and is sent as given; nothing here checks its range or
        // format.
        params.put("rate", rate)
        params.put("post_id",post_id)
        // The reviewString argument is sent under the key review.
        params.put("review",reviewString)
        params.put("username", username)
    }
    override fun getParams(): MutableMap<String, String> {
        return params
    }

}
