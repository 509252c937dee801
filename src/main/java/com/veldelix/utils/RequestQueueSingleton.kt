package com.veldelix.utils

import android.content.Context
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

/**
 * The app's one Volley queue, built from the application context on first use. Its cache and
 * network threads start once and serve every request.
 */
object RequestQueueSingleton {
    private var queue: RequestQueue? = null

    @Synchronized
    fun getInstance(context: Context): RequestQueue =
        queue ?: Volley.newRequestQueue(context.applicationContext).also { queue = it }
}
