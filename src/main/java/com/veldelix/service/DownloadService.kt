package com.veldelix.service

import android.app.Service
import android.content.Intent
import android.os.Environment
import android.os.IBinder
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.veldelix.utils.PostSingleton
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Downloads chapters preChapter..postChapter of the current audioTrack, one after another, into
 * the public Downloads folder as <postID>_<chapter>.mp3, the name AbPlayerService plays offline.
 * Started by PlayerActivity; stopService ends it after the buffer being written.
 */
class DownloadService : Service() {

    @Volatile
    private var isStopped = false

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Read on the main thread, because PlayerActivity may change PostSingleton afterwards.
        val post = PostSingleton.instance.audioTrack!!
        val preChapter = PostSingleton.instance.preChapter
        val postChapter = PostSingleton.instance.postChapter
        val config = PostSingleton.instance.configDownload
        val postID = post.pID
        val numberOfChapters = post.numberofchapters
        val link = post.archiveLink
        val slugTitle = post.slugTitle
        val soundCloud = (post.soundcloud ?: "").split(",".toRegex()).toTypedArray()

        Thread {
            val folder =
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            folder.mkdirs()
            for (n in preChapter..postChapter) {
                if (isStopped) return@Thread
                // Same URL rules as AbPlayerService.onPlayerArchiveLink: config 1 takes the
                // SoundCloud id of the chapter when there is one, otherwise the archive link.
                val audioUrl =
                    if (config != 2 && soundCloud.size > n - 1 && soundCloud[0] != "")
                        "https://feeds.soundcloud.com/stream/" + soundCloud[n - 1]
                    else if (numberOfChapters == 1) "$link/$slugTitle.mp3"
                    else "$link/$n.mp3"
                val file = File(folder, postID.toString() + "_" + n + ".mp3")
                if (onDownloadFile(audioUrl, file)) {
                    // PlayerActivity sets its current chapter from "chapter".
                    val localIntent = Intent("offline_chapter")
                    localIntent.putExtra("chapter", n)
                    LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(localIntent)
                }
            }
            if (isStopped) return@Thread
            LocalBroadcastManager.getInstance(applicationContext)
                .sendBroadcast(Intent("downloadCompeleted"))
            stopSelf()
        }.start()
        return START_NOT_STICKY
    }

    /**
     * Returns true when the whole file was written. A failed or stopped download leaves no partial
     * file behind, so the chapter grid does not offer it.
     */
    private fun onDownloadFile(audioUrl: String, file: File): Boolean {
        try {
            val connection = URL(audioUrl).openConnection() as HttpURLConnection
            try {
                if (connection.responseCode != HttpURLConnection.HTTP_OK) return false
                connection.inputStream.use { input ->
                    file.outputStream().use { output ->
                        val buffer = ByteArray(8192)
                        var read = input.read(buffer)
                        while (read != -1) {
                            if (isStopped) break
                            output.write(buffer, 0, read)
                            read = input.read(buffer)
                        }
                    }
                }
            } finally {
                connection.disconnect()
            }
            if (isStopped) file.delete()
            return !isStopped
        } catch (e: Exception) {
            Log.d("TAG", "ERROR")
            file.delete()
            return false
        }
    }

    override fun onDestroy() {
        isStopped = true
        super.onDestroy()
    }
}
