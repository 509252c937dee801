/*
 * Loads the bundled post catalogue from a raw JSON resource into Post objects and writes a string
 * to a private config file. readTextFile turns each element of the JSON array into one Post, and
 * writeToFile replaces the contents of config.txt.
 */
package com.veldelix.utils

import android.content.Context
import android.util.Log

import com.veldelix.R
import com.veldelix.database.Post

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter

import org.json.JSONArray

fun readTextFile(context: Context): ArrayList<Post>? {
    try {
        val posts: ArrayList<Post> = ArrayList<Post>()
        val inputStream = context.resources.openRawResource(R.raw.all_posts)
        val inputreader = InputStreamReader(inputStream)
        val buffreader = BufferedReader(inputreader)
        // Only the first line is read, so the whole JSON array must sit on one line; use closes
        // the reader and the raw stream beneath it. An empty resource makes readLine return null
        // and the parse then fails.
        val text = buffreader.use { it.readLine() }
        val json = JSONArray(text)
        for (i in 0..<json.length()) {
            // Numeric fields arrive as strings and are parsed here; a value such as 12a throws,
            // and the catch below turns any failure into null rather than a partial list.
            val pID = json.getJSONObject(i).getString("ID").toInt()
            val title = json.getJSONObject(i).getString("post_title")
            val author = json.getJSONObject(i).getString("author_name")
            val content = json.getJSONObject(i).getString("post_content")
            val term = json.getJSONObject(i).getString("terms")
            val thumbnail = json.getJSONObject(i).getString("thumbnail_link")
            val poster = json.getJSONObject(i).getString("poster_image")
            val listeners = json.getJSONObject(i).getString("listeners_count").toInt()
            val rating = json.getJSONObject(i).getString("post_rating").toFloat()
            val ratingCount = json.getJSONObject(i).getString("rating_count").toInt()
            val links = json.getJSONObject(i).getString("links")
            val soundcloud = json.getJSONObject(i).getString("soundcloud")
            val numOfChapters = json.getJSONObject(i).getString("number_of_chapter").toInt()
            val archiveLink = json.getJSONObject(i).getString("archive_link")
            val slug = json.getJSONObject(i).getString("slug_title")
            val full = json.getJSONObject(i).getString("full").toInt()
            // Status is fixed at 0 and the final argument is the constant Audiobooks for each
            // entry.
            posts.add(
                Post(
                    pID, title, author, content, term, thumbnail,
                    poster, listeners, rating, ratingCount, links,
                    soundcloud, 0, numOfChapters, archiveLink, slug, full, "Audiobooks"
                )
            )
        }
        return posts
    } catch (ex: Exception) {
        return null
    }
}

/**
 * Writes the given string to config.txt in the app's private file storage.
 *
 * @param data contains main string
 */
fun writeToFile(data: String, context: Context) {
    // MODE_PRIVATE replaces earlier contents instead of appending; an IOException is only logged,
    // so callers cannot tell that the write failed.
    try {
        val outputStreamWriter = OutputStreamWriter(
            context.openFileOutput(
                "config.txt",
                Context.MODE_PRIVATE
            )
        )
        outputStreamWriter.write(data)
        outputStreamWriter.close()
    } catch (e: IOException) {
        Log.e("Exception", "File write failed: $e")
    }
}
