/*
 * Loads one JSON array of posts from a private file when constructed and hands out fixed index
 * ranges of it as separate LiveData lists. The init block reads and parses the file synchronously
 * into posts. Each slice method then wraps a sublist in a fresh holder, filled through postValue
 * so observers receive it once the main thread runs. Nothing reloads the file later, so every
 * slice comes from the list read at construction, and if reading or parsing failed the returned
 * holders never get a value.
 */
package com.veldelix.database

import android.content.Context
import androidx.lifecycle.MutableLiveData
import org.json.JSONArray
import java.io.BufferedReader
import java.io.InputStreamReader

class HomeRepository(var context: Context) {

    /**
     * Set once by getPost. It stays without a value when the file is missing or cannot be parsed,
     * which is what the slice methods check.
     */
    var posts =  MutableLiveData<List<Post>>()

    fun popularPosts(): MutableLiveData<List<Post>> {
        // A new holder on every call, so two calls return different objects, linked neither to
        // each other nor to posts.
        val postList = MutableLiveData<List<Post>>()
        if (posts.value != null) {
            // Slices (end exclusive): 0–4 header, 5–12 hot, 13–32 popular, 33–52 top rated, 53–72
            // new, 73–92, 93–112. A list that ends sooner gives a shorter or empty slice.
            postList.postValue(posts.value!!.take(33).drop(13))
        }

        return postList
    }

    fun topRatePosts(): MutableLiveData<List<Post>> {
        val postList = MutableLiveData<List<Post>>()
        if (posts.value != null) {
            // With a 40-post list, take(53) keeps all 40 and drop(33) leaves indices 33–39, seven
            // posts; with 30 posts the result is empty.
            postList.postValue(posts.value!!.take(53).drop(33))
        }

        return postList
    }

    fun newPosts(): MutableLiveData<List<Post>> {
        val postList = MutableLiveData<List<Post>>()
        if (posts.value != null) {
            postList.postValue(posts.value!!.take(73).drop(53))
        }

        return postList
    }

    fun maPosts(): MutableLiveData<List<Post>> {

        val postList = MutableLiveData<List<Post>>()
        if (posts.value != null) {
            postList.postValue(posts.value!!.take(93).drop(73))
        }
        return postList
    }

    fun tienPosts(): MutableLiveData<List<Post>> {

        val postList = MutableLiveData<List<Post>>()
        if (posts.value != null) {
            postList.postValue(posts.value!!.take(113).drop(93))
        }
        return postList
    }

    fun getHotPosts(): MutableLiveData<List<Post>> {
        val postList = MutableLiveData<List<Post>>()
        if (posts.value != null) {
            // Indices 5–12, which is eight posts when the list has at least 13.
            postList.postValue(posts.value!!.take(13).drop(5))
        }
        return postList
    }

    fun getHeaderPosts(): MutableLiveData<List<Post>> {
        val postList = MutableLiveData<List<Post>>()
        if (posts.value != null) {
            // The first five posts, or fewer if the list is shorter.
            postList.postValue(posts.value!!.take(5))
        }
        return postList
    }

    private fun readTextFile(): String? {

        var content: String? = null

        try {

            // openFileInput reads from the app's private files directory; a missing file throws,
            // and the method then returns null.
            val fileInputStream = context.openFileInput("config.txt")
            val inputStreamReader = InputStreamReader(fileInputStream)
            val bufferedReader = BufferedReader(inputStreamReader)

            // Only the first line is read, so the whole JSON array must sit on one line; use
            // closes the reader chain afterwards.
            content = bufferedReader.use { it.readLine() }
        } catch (e: Exception) {
        }

        return content
    }

    private fun getPost() {

        val jsonArray: String? = readTextFile()

        if (jsonArray != null) {
            try {

                // Every value, numbers included, is read as a string and then converted, so a
                // non-numeric string throws here just as a missing key does.
                val post_array = JSONArray(jsonArray)
                val postList = ArrayList<Post>()

                for (i in 0 until post_array.length()) {

                    val id = post_array.getJSONObject(i).getString("ID").toInt()
                    val title = post_array.getJSONObject(i).getString("post_title")
                    val author = post_array.getJSONObject(i).getString("author_name")
                    val content = post_array.getJSONObject(i).getString("post_content")
                    val terms = post_array.getJSONObject(i).getString("terms")
                    val thumbnail_link = post_array.getJSONObject(i).getString("thumbnail_link")
                    val poster_image = post_array.getJSONObject(i).getString("poster_image")
                    val lcount = post_array.getJSONObject(i).getString("listeners_count").toInt()
                    val rating = post_array.getJSONObject(i).getString("post_rating").toFloat()
                    val rate_count = post_array.getJSONObject(i).getString("rating_count").toInt()
                    val links = post_array.getJSONObject(i).getString("links")
                    val soundcloud = post_array.getJSONObject(i).getString("soundcloud")
                    val numberofchapters = post_array.getJSONObject(i).getString("number_of_chapter").toInt()
                    val archive = post_array.getJSONObject(i).getString("archive_link")
                    val slugtitle = post_array.getJSONObject(i).getString("slug_title")
                    val isFull = post_array.getJSONObject(i).getString("full").toInt()

                    // Status is fixed at 0, and the last argument fills the date field with the
                    // literal text shown, since the file supplies neither value.
                    val post =
                        Post(
                            id,
                            title,
                            author,
                            content,
                            terms,
                            thumbnail_link,
                            poster_image,
                            lcount,
                            rating,
                            rate_count,
                            links,
                            soundcloud,
                            0,
                            numberofchapters,
                            archive,
                            slugtitle,
                            isFull,
                            "Audiobooks"
                        )
                    postList.add(post)
                }
                // Assigned only after every entry has parsed, so one bad entry leaves posts
                // without a value. setValue requires the main thread, so the repository must be
                // constructed there.
                this.posts.value = postList

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Must stay below the posts initializer: Kotlin runs initializers and init blocks in
     * declaration order, so moving this block above would make getPost write to a posts that is
     * still null.
     */
    init {
        getPost()
    }
}
