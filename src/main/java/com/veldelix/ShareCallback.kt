package com.veldelix

import android.util.Log
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.share.Sharer

/**
 * The result of a Facebook share; the screen shows nothing for it.
 */
class ShareCallback : FacebookCallback<Sharer.Result> {
    override fun onSuccess(result: Sharer.Result) {
        Log.d("ShareCallback", "shared " + result.postId)
    }

    override fun onCancel() {
        Log.d("ShareCallback", "cancelled")
    }

    override fun onError(error: FacebookException) {
        Log.d("ShareCallback", error.toString())
    }
}
