package com.veldelix

import android.content.Context
import com.veldelix.database.HomeRepository
import com.veldelix.database.Post
import com.veldelix.database.PostRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DatabaseTest {
    private val app = Phone.app

    private fun post(pID: Int) = Post(pID, "T$pID", "A", "C", "", "", "", 0, 0f, 0, "", "", 0, 3, "", "", 0, "")

    @Test
    fun homeSectionsAreFixedSlicesOfConfigTxt() {
        val line = app.resources.openRawResource(R.raw.all_posts).bufferedReader().readLine()
        app.openFileOutput("config.txt", Context.MODE_PRIVATE).use { it.write(line.toByteArray()) }
        val repository = HomeRepository(app)
        val hot = repository.getHotPosts()
        val ma = repository.maPosts()
        Phone.idle(100)
        assertEquals(113, repository.posts.value!!.size)
        assertEquals(repository.posts.value!!.subList(5, 13).map { it.pID }, hot.value!!.map { it.pID })
        assertEquals(20, ma.value!!.size)
        assertEquals(repository.posts.value!![73].pID, ma.value!![0].pID)
    }

    @Test
    fun savedPostsAreFoundByTheServerIdAndTheirList() {
        val repository = PostRepository(app)
        repository.insertPosts(post(501), 2)
        repository.insertPosts(post(502), 1)
        Phone.waitUntil("the inserts") { repository.findPosts(502).isNotEmpty() && repository.findPosts(501).isNotEmpty() }
        assertTrue(repository.checkFavoritePosts(501).isEmpty())
        assertEquals(502, repository.checkFavoritePosts(502).single().pID)
        assertEquals(501, repository.onkHistoryPosts(501).single().pID)
        assertTrue(repository.checkDownloadPosts(501).isEmpty())
    }
}
