/*
 * Sends a POST with no form fields to the given URL and delivers the reply body as a String to
 * listener.
 */
package com.veldelix.stringrequest

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

class GetPostsBySuggestionRequest(url:String,listener: Response.Listener<String>?,
                                  errorListener: Response.ErrorListener?) : StringRequest(Request.Method.POST,url,listener,errorListener){

}
