package com.veldelix.utils

import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.widget.ImageView
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * Each constructor starts the download at once. The type decides the rest: 0, 2 and 3 show the
 * image, every type except 3 saves it, 0 and 1 save to profile_user_image.jpg, and 2 saves to
 * audiobook_<filename>.jpg.
 */
class DownloadImage {
    private var mURL: String
    private var imageViewReference: WeakReference<ImageView>? = null
    private var contextReference: WeakReference<Context>
    private var mFilename: String = "audiobook"
    private var mType = 0

    constructor(

            context: Context,

            imageView: ImageView,

            url: String,

            filename: String,

            type: Int

    ) {
        contextReference = WeakReference(context)
        //allow the ImageView passed in to be garbage collected
        imageViewReference = WeakReference(imageView)
        // The view shows this download only while no later bind has claimed it.
        imageView.tag = url
        mURL = url
        mType = type
        mFilename = filename
        doInBackground()
    }

    constructor(

            context: Context,

            imageView: ImageView,

            url: String,

            type: Int

    ) {
        contextReference = WeakReference(context)
        //allow the ImageView passed in to be garbage collected
        imageViewReference = WeakReference(imageView)
        imageView.tag = url
        mURL = url
        mType = type
        doInBackground()
    }

    constructor(

            context: Context,

            url: String,

            type: Int

    ) {
        contextReference = WeakReference(context)
        mURL = url
        mType = type
        doInBackground()
    }

    private fun doInBackground() {
        val url = URL(mURL)
        // Download and decode run off the main thread; the bitmap is applied on Main.
        val result = GlobalScope.async { toBitmap(url) }
        GlobalScope.launch(Dispatchers.Main) {
            val bitmap = result.await()
            if (mType == 0 || mType == 2 || mType == 3) {
                // Types 0, 2 and 3 need a constructor that takes an ImageView; otherwise this
                // reference is null and !! throws.
                val imageView = imageViewReference!!.get()
                // Nothing is shown if the download failed, the view has been collected or it was
                // since bound to another image.
                if (bitmap != null && imageView != null && imageView.tag == mURL) {
                    imageView.setImageBitmap(bitmap)
                }
            }
            // Type 3 is display only and never written to disk.
            if (mType != 3) {
                compressImage(bitmap)
            }
        }
    }

    private fun toBitmap(

            url: URL

    ): Bitmap? {
        var bm: Bitmap? = null
        // An IOException or an undecodable stream yields null, so nothing is shown or saved.
        try {
            bm = url.openStream().use { BitmapFactory.decodeStream(it) }
        } catch (e: IOException) {
        }
        return bm
    }

    /***
     * compress the image and save it to the app's thumbnails directory
     * @param bitmap
     */
    internal fun compressImage(bitmap: Bitmap?) {
        if (bitmap != null) {
            // The context is held weakly. If the screen has been collected, nothing is saved.
            val contextWrapper = ContextWrapper(contextReference.get() ?: return)
            val dir = contextWrapper.getDir("audiobooks_thumbnails", Context.MODE_PRIVATE)
            val filename = when (mType) {
                0, 1 -> "profile_user_image.jpg"
                2 -> "audiobook_$mFilename.jpg"
                else -> "audiobooks"
            }

            val file = File(dir, filename)
            var fos: FileOutputStream? = null

            try {
                // Overwrites any existing file of that name, as JPEG at quality 100.
                fos = FileOutputStream(file)
                // Use the compress method on the BitMap object to write image to the OutputStream
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                try {
                    fos?.flush()
                    fos?.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

}
