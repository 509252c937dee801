/*
 * Fetches search autocompletions for a query over HTTPS and broadcasts them inside the app.
 * Constructing an instance starts the work at once. doInBackground runs getSuggestionArray in a
 * GlobalScope async, and a second coroutine awaits it and passes the raw response line to
 * onPostExecute. onPostExecute splits that line into an array and sends it as the "list" extra of
 * a "suggestion_list" local broadcast, so receivers must register for that action.
 */
package com.veldelix.utils

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.lang.ref.WeakReference
import java.net.URL
import java.net.URLEncoder
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

open class GetSuggestions(context: Context, private val query: String) {

    companion object {
        private const val BASE_URL = "https://suggestqueries.google.com/complete/search?output=toolbar&hl=vn&q="
        private const val USER_AGENT =
            "Mozilla/5.0 (Windows NT 10.0; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/67.0.3396.87 Safari/537.36"
    }

    /**
     * Held weakly so a pending request does not keep the caller's Context alive; if it has been
     * collected, onPostExecute drops the result silently.
     */
    private val contextReference = WeakReference<Context>(context)

    init {
        doInBackground()
    }

    internal fun onPostExecute(response: String) {

        // Strip the toolbar XML markup, leaving the bare suggestion texts
        val temp = response.replace("</toplevel>", "")
            .replace("\"/></CompleteSuggestion>", "")
            .replace("<suggestion data=\"", "")

        // "<toplevel>" and anything before the first "<CompleteSuggestion>" are not stripped, so
        // that prefix becomes element 0 of the array, ahead of the suggestions.
        val result = temp.split("<CompleteSuggestion>").toTypedArray()

        val bundle = Bundle()
        bundle.putStringArray("list", result)
        val intent = Intent("suggestion_list").apply {
            putExtras(bundle)
        }
        val context = contextReference.get() ?: return
        LocalBroadcastManager.getInstance(context)
            .sendBroadcast(intent)
    }

    private fun getSuggestionArray(): String {
        // A blank query skips the network, and onPostExecute then broadcasts a one-element array
        // holding "".
        if (query.trim() == "") return ""
        val suggestionUrl = BASE_URL + URLEncoder.encode(query, "UTF-8")
        val connection = URL(suggestionUrl).openConnection() as HttpsURLConnection
        var suggestionList: String
        var bufferedReader: BufferedReader? = null

        connection.apply {
            setRequestProperty("User-Agent", USER_AGENT)
            setRequestProperty("Accept-Charset", "UTF-8")
            requestMethod = "GET"
            doInput = true
            connect()
        }

        try {
            val inputStream = connection.inputStream
            bufferedReader = BufferedReader(InputStreamReader(inputStream, "UTF-8"))
            // Only the first line of the response body is kept; an empty body gives "".
            suggestionList = bufferedReader.readLine() ?: ""
        } finally {
            bufferedReader?.close()
            connection.disconnect()
        }
        return suggestionList
    }

    private fun doInBackground() {
        // async holds any exception thrown by the request until await rethrows it in the launch
        // block below.
        val result = GlobalScope.async {
            getSuggestionArray()
        }
        // onPostExecute runs on a background dispatcher thread, not the main thread. A failed
        // request (offline, an I/O error) sends no list.
        GlobalScope.launch {
            try {
                onPostExecute(result.await())
            } catch (e: IOException) {
            }
        }
    }
}
