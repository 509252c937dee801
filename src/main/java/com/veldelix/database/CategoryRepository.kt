/*
 * Fetches one page of a category's posts per request from a remote PHP endpoint and publishes it
 * through LiveData that a view model passes to the UI. getAllPosts starts page 0 and returns the
 * shared allPosts holder. Later pages come from getPosts with a larger index, and each successful
 * reply replaces the list rather than adding to it. The server's total goes into count, which is
 * written only while it still holds its starting 1. A reply of "empty" leaves the list alone and
 * sends a local broadcast to hide the bottom loader.
 */
package com.veldelix.database

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.veldelix.utils.RequestQueueSingleton
import com.veldelix.stringrequest.GetPostsByCategoryRequest
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class CategoryRepository(private val context: Context) {

    /**
     * One holder shared by every request this repository makes; each parsed page overwrites it, so
     * observers only see the latest page.
     */
    private val allPosts = MutableLiveData<List<Post>>()
    /**
     * Starts at 1, which stands for "no total yet". Example: a first reply with count "7" moves it
     * from 1 to 7, and a later reply with "8" leaves it at 7.
     */
    val count = MutableLiveData<Int>(1)

    /**
     * Returns before the network reply arrives, so the holder has no value until page 0 parses.
     */
    fun getAllPosts(category: Int,  type: Int): MutableLiveData<List<Post>> {
        getPosts(category, 0, type)
        return allPosts
    }

    fun getPosts(category: Int, index: Int, type: Int) {
        // The coroutine only reads preferences and enqueues the request; parsing happens later in
        // the listener.
        GlobalScope.launch {
            val listener = Response.Listener<String> { response ->
                val posts : MutableList<Post> = ArrayList<Post>()
                try {
                    if (response == "empty") {
                        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("hide_bottom_loader"))
                    }
                    else {
                        val responseObj = JSONObject(response)
                        // Read as text and converted with toInt, so a non-numeric value throws and
                        // the whole page is dropped.
                        val count = responseObj.getString("count")

                        // Qualified because the local count hides the field; the field is never
                        // null since it was built with a value.
                        if (this@CategoryRepository.count.value!! == 1)
                            this@CategoryRepository.count.postValue(count.toInt())

                        val result = responseObj.getString("result")
                        val resultJsonArray = JSONArray(result)
                        // A missing key or a bad number in any element throws, losing the entire
                        // page, not just that element.
                        for (i in 0 until resultJsonArray.length()) {
                            val id = resultJsonArray.getJSONObject(i).getString("ID").toInt()
                            val postTitle = resultJsonArray.getJSONObject(i).getString("post_title")
                            val authorName = resultJsonArray.getJSONObject(i).getString("author_name")
                            val postContent = resultJsonArray.getJSONObject(i).getString("post_content")
                            val terms = resultJsonArray.getJSONObject(i).getString("terms")
                            val thumbnailLink = resultJsonArray.getJSONObject(i).getString("thumbnail_link")
                            val posterImage = resultJsonArray.getJSONObject(i).getString("poster_image")
                            val listenersCount = resultJsonArray.getJSONObject(i).getString("listeners_count").toInt()
                            val postRating = resultJsonArray.getJSONObject(i).getString("post_rating").toFloat()
                            val ratingCount = resultJsonArray.getJSONObject(i).getString("rating_count").toInt()
                            val links = resultJsonArray.getJSONObject(i).getString("links")
                            val soundcloud = resultJsonArray.getJSONObject(i).getString("soundcloud")
                            val numberOfChapter = resultJsonArray.getJSONObject(i).getString("number_of_chapter").toInt()
                            val archiveLink = resultJsonArray.getJSONObject(i).getString("archive_link")
                            val slugTitle = resultJsonArray.getJSONObject(i).getString("slug_title")
                            val full = resultJsonArray.getJSONObject(i).getString("full").toInt()

                            // status and date are fixed here rather than read from the
                            // response.
                            posts.add(
                                Post(
                                    pID = id,
                                    title = postTitle,
                                    author = authorName,
                                    content = postContent,
                                    terms = terms,
                                    thumbnailLink = thumbnailLink,
                                    posterImage = posterImage,
                                    lCount = listenersCount,
                                    rating = postRating,
                                    rate_count = ratingCount,
                                    links = links,
                                    soundcloud = soundcloud,
                                    status = 0,
                                    numberofchapters = numberOfChapter,
                                    archiveLink = archiveLink,
                                    slugTitle =  slugTitle,
                                    isFull =  full,
                                    date = "Audiobooks"
                                )
                            )
                        }
                        // Uses setValue, which LiveData allows only on the main thread, unlike the
                        // postValue used for count.
                        allPosts.value = posts
                    }
                }
                catch (e:Exception){
                    // Errors only print a trace; allPosts keeps its previous page, though count
                    // may already be updated.
                    e.printStackTrace()
                }
            }
            val sharedPreferences = context.getSharedPreferences("user_infor", Context.MODE_PRIVATE)
            // 1 by default, 1000 once the unlocked flag is saved; sent as text with category,
            // index and type.
            var displayCount = 1
            val isUnlocked = sharedPreferences.getBoolean("unlocked", false)
            if (isUnlocked){
                displayCount = 1000
            }
            val domain = sharedPreferences.getString("domain","stories-api.example")
            val api = "https://$domain/vietnamese/android/bachtruyen_v4/get_posts_by_category.php"
            // A network error is only logged: no list update, no broadcast.
            val errorListener = Response.ErrorListener {
                Log.d("TAG", "ERROR")
            }
            val stringRequest: StringRequest = GetPostsByCategoryRequest(api,displayCount.toString(), category.toString(), index.toString(), type.toString(), listener, errorListener)
            val queue = RequestQueueSingleton.getInstance(context)
            queue.add(stringRequest)
        }
    }

}
