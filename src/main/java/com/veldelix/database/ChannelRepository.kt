/*
 * Loads a channel's posts from remote PHP endpoints and publishes them through one LiveData list,
 * either page by page with getPosts or as a single search result with loadPageWithQuery. Both
 * paths enqueue a Volley request from a coroutine, parse the JSON reply into Post objects in the
 * listener, and replace allPosts with the result. They also share count: getPosts stores the
 * server total only while count is 1, and a search reply sets it back to 1, so the next page load
 * records the total again. Replies of "empty" become local broadcasts, with different actions for
 * paging and search.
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
import com.veldelix.stringrequest.GetPostsByChannelRequest
import com.veldelix.stringrequest.GetPostsByChannelWithQueryRequest
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class ChannelRepository(private val context: Context) {

    /**
     * Shared by paging and search, so whichever reply parses last is what observers see.
     */
    private val allPosts = MutableLiveData<List<Post>>()
    /**
     * 1 means no total has been recorded; see the check in getPosts and the reset in
     * loadPageWithQuery.
     */
    val count = MutableLiveData<Int>(1)


    /**
     * Starts page 0 and returns the holder right away; its value stays null until the first reply
     * parses.
     */
    fun getAllPosts(channel: String, type: Int): MutableLiveData<List<Post>> {
        getPosts(channel, 0, type)
        return allPosts
    }

    /**
     * Index and type go to the server as text with no range check, and the reply for any index
     * replaces the current list.
     */
    fun getPosts(channel: String, index: Int, type: Int) {
        GlobalScope.launch {
            val listener = Response.Listener<String> { response ->
                val posts : MutableList<Post> = ArrayList<Post>()
                try {
                    // The literal reply "empty" marks the end of data; it leaves allPosts and
                    // count untouched and only tells the UI to hide its bottom loader.
                    if (response == "empty") {
                        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("hide_bottom_loader"))
                    }
                    else {
                        val responseObj = JSONObject(response)
                        // Read before the result array, so a reply without "count" fails before
                        // any post is parsed.
                        val count = responseObj.getString("count")

                        // Qualified because the local count above hides the field. Example: a
                        // first reply with count "12" changes 1 to 12, and a later reply with "13"
                        // is ignored because the value is no longer 1.
                        if (this@ChannelRepository.count.value!! == 1)
                            this@ChannelRepository.count.postValue(count.toInt())

                        val result = responseObj.getString("result")
                        val resultJsonArray = JSONArray(result)
                        // Each element is looked up again for every field. All sixteen fields are
                        // required, and numeric ones go through toInt or toFloat, so "4.5" is
                        // accepted for post_rating but would throw for listeners_count.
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
                        // setValue, which LiveData accepts only on the main thread.
                        allPosts.value = posts
                    }
                }
                catch (e:Exception){
                    // Parse errors are only printed; the previous list stays and no loader
                    // broadcast is sent.
                    e.printStackTrace()
                }
            }
            val sharedPreferences = context.getSharedPreferences("user_infor", Context.MODE_PRIVATE)
            // Becomes 1000 only when the saved unlocked flag is true.
            var displayCount = 1
            val isUnlocked = sharedPreferences.getBoolean("unlocked", false)
            if (isUnlocked){
                displayCount = 1000
            }
            val domain = sharedPreferences.getString("domain","stories-api.example")
            // Uses a different endpoint from the category one; the host comes from preferences or
            // the built-in default.
            val api = "https://$domain/vietnamese/android/bachtruyen_v4/get_posts_by_channel_v2.php"
            val errorListener = Response.ErrorListener {
                Log.d("TAG", "ERROR")
            }
            // Arguments go in this order: URL, display count, channel, page index, type, then the
            // two listeners.
            val stringRequest: StringRequest = GetPostsByChannelRequest(api, displayCount.toString(), channel, index.toString(), type.toString(),listener, errorListener)
            val queue = RequestQueueSingleton.getInstance(context)
            queue.add(stringRequest)
        }
    }

    /**
     * Searches within a channel. Unlike getPosts, it sends no page index, type or display count,
     * and the parsed result replaces whatever page allPosts held.
     */
    fun loadPageWithQuery(channel: String, query: String) {
        GlobalScope.launch {

            val listener = Response.Listener<String> { response ->
                val posts : MutableList<Post> = ArrayList<Post>()
                try {
                    if (response == "empty") {
                        // Search has its own broadcast action, so the paging loader and the search
                        // loader are hidden separately.
                        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("search_hide_bottom_loader"))
                    }
                    else {
                        val responseObj = JSONObject(response)

                        // Resets the total to its unset value before parsing, so the next getPosts
                        // reply records its count again; this happens even if parsing below then
                        // fails.
                        count.postValue(1)

                        // Any count in the search reply is not read.
                        val result = responseObj.getString("result")
                        val resultJsonArray = JSONArray(result)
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

                            // Fields are mapped exactly as in getPosts, so search results and
                            // channel pages give identical Post objects for the same data.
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
                        // Set before the notice broadcast below, so a receiver reacting to it
                        // already finds the new list.
                        allPosts.value = posts

                        // Sent only after a fully parsed reply; an "empty" reply or a parse error
                        // leaves the notice as it was.
                        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("hide_search_notice"))
                    }
                }
                catch (e:Exception){
                    // Errors only print; allPosts keeps its earlier contents, though count has
                    // already been reset to 1.
                    e.printStackTrace()
                }
            }


            val sharedPreferences = context.getSharedPreferences("user_infor", Context.MODE_PRIVATE)
            val domain = sharedPreferences.getString("domain","stories-api.example")
            val api = "https://$domain/vietnamese/android/bachtruyen_v4/get_posts_by_channel_with_query.php"
            // Network failures are only logged, so neither search broadcast is sent.
            val errorListener = Response.ErrorListener {
                Log.d("TAG", "ERROR")
            }
            val stringRequest: StringRequest = GetPostsByChannelWithQueryRequest(api, channel, query, listener, errorListener)
            val queue = RequestQueueSingleton.getInstance(context)
            queue.add(stringRequest)
        }
    }

}
