/*
 * Keeps one process-wide holder for the post being played and its playback settings, shared
 * between screens. Callers set post, audioTrack and speed directly, and
 * onCheckSharedPreferencesAudioTrack can refill audioTrack and post from saved preferences. The
 * instance is built by Holder the first time it is requested.
 */
package com.veldelix.utils

import android.content.Context

import com.veldelix.database.Post

class PostSingleton private constructor() {
    var post: Post? = null
    var chapter = 0
    var currentChapter = 1
    var speed: Float = 1f
    var audioTrack: Post? = null

    var isPause = false
    var chapterSelected = false
    var configDownload = 1
    var preChapter = 1
    var postChapter = 1

    fun onCheckSharedPreferencesAudioTrack(context: Context) {
        val sharedPreferences = context.getSharedPreferences("audio_track", Context.MODE_PRIVATE)
        // The status key marks that a track was saved; without it both audioTrack and post keep
        // their current values.
        if (sharedPreferences.contains("status")) {
            // Arguments are positional, so this order must match Post's constructor; missing keys
            // fall back to 0, empty text, 0f for the rating, or 1 chapter.
            audioTrack = Post(
                sharedPreferences.getInt(
                    "post_id",
                    0
                ),
                sharedPreferences.getString("title", ""),
                sharedPreferences.getString("author_name", ""),
                sharedPreferences.getString("post_content", ""),
                sharedPreferences.getString("terms", ""),
                sharedPreferences.getString("thumbnail_link", ""),
                sharedPreferences.getString("poster_image", ""),
                sharedPreferences.getInt(
                    "listeners_count",
                    0
                ),
                sharedPreferences.getFloat(
                    "post_rating",
                    0f
                ),
                sharedPreferences.getInt(
                    "rating_count",
                    0
                ),
                sharedPreferences.getString("links", ""),
                sharedPreferences.getString("soundcloud", ""),
                sharedPreferences.getInt(
                    "status",
                    0
                ),
                sharedPreferences.getInt(
                    "number_of_chapter",
                    1
                ),
                sharedPreferences.getString("archive_link", ""),
                sharedPreferences.getString("slug_title", ""),
                sharedPreferences.getInt(
                    "isfull",
                    0
                ),
                sharedPreferences.getString("date", ""))
            // post is pointed at the same restored object, so later changes through either
            // property are seen by both.
            post = audioTrack
        }
    }

    companion object {
        /**
         * Renaming this getter avoids a JVM signature clash with the explicit getInstance function
         * below, which Java callers use.
         */
        @get:JvmName("instanceHeld") val instance: PostSingleton
            get() = Holder.INSTANCE
        @JvmStatic fun getInstance() = instance
    }

    // Holds the single instance, created on first access
    private object Holder {
        val INSTANCE = PostSingleton()
    }
}
