/*
 * Checks how HomeRepository cuts the posts in config.txt into fixed home sections. Each test
 * writes config.txt from the all_posts raw resource before it builds the repository, then idles
 * briefly before reading the section values.
 */
package com.veldelix

import android.content.Context
import com.veldelix.database.HomeRepository
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DatabaseTest {
    private val app = Phone.app

    @Test
    fun homeSectionsAreFixedSlicesOfConfigTxt() {
        val line = app.resources.openRawResource(R.raw.all_posts).bufferedReader().readLine()
        // Only the first line of the resource is written, and it must hold the whole JSON array.
        app.openFileOutput("config.txt", Context.MODE_PRIVATE).use { it.write(line.toByteArray()) }
        val repository = HomeRepository(app)
        val hot = repository.getHotPosts()
        val ma = repository.maPosts()
        Phone.idle(100)
        assertEquals(113, repository.posts.value!!.size)
        // subList(5, 13) is end-exclusive, so the hot section is positions 5 to 12: 8 posts.
        assertEquals(repository.posts.value!!.subList(5, 13).map { it.pID }, hot.value!!.map { it.pID })
        assertEquals(20, ma.value!!.size)
        // The ma section starts at position 73 and holds 20 posts, so it covers 73 to 92.
        assertEquals(repository.posts.value!![73].pID, ma.value!![0].pID)
    }

    @Test
    fun aShorterConfigTxtGivesTheSectionsThePostsTheyReach() {
        val posts = JSONArray(app.resources.openRawResource(R.raw.all_posts).bufferedReader().readLine())
        // Removes index 100 until 100 posts are left. The tien slice starting at 93 then reaches
        // only 93 to 99: 7 posts.
        while (posts.length() > 100) posts.remove(100)
        app.openFileOutput("config.txt", Context.MODE_PRIVATE).use { it.write(posts.toString().toByteArray()) }
        val tien = HomeRepository(app).tienPosts()
        Phone.idle(100)
        assertEquals((93 until 100).map { posts.getJSONObject(it).getString("ID").toInt() }, tien.value!!.map { it.pID })
    }
}
