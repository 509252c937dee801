/*
 * Sends a POST with no form fields to the given URL and passes the plain-text reply to listener.
 */
package com.veldelix.stringrequest

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

class GetNoticeRequest (url:String,listener: Response.Listener<String>?,
                        errorListener: Response.ErrorListener?) : StringRequest(Request.Method.POST,url,listener,errorListener) {
}
