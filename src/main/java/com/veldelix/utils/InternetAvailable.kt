/*
 * Reports whether the active network has Wi-Fi, cellular or Ethernet transport, and adds a Context
 * extension that calls the same check.
 */
package com.veldelix.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

fun isInternetAvailable(context: Context): Boolean {
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?

    connectivityManager?.let {
        val network = it.activeNetwork
        val networkCapabilities = it.getNetworkCapabilities(network)

        // A missing service, active network or capabilities object yields false.
        return networkCapabilities?.let { capabilities ->
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
        } ?: false
    }

    return false
}

/**
 * JvmName keeps the extension's JVM signature from clashing with the top-level function, since
 * both compile to a static method taking a Context.
 */
@JvmName("isInternetAvailableOn")
fun Context.isInternetAvailable() = isInternetAvailable(this)
