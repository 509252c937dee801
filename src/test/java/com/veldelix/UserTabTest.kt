/*
 * Drives the user tab of the launched app under Robolectric and checks where its rows and links
 * lead. Every test starts from userTab, which calls Phone.online, launches the app, switches the
 * bottom navigation and returns the UserFragment's view. Each tap is then checked by reading the
 * next activity that MainActivity started for a result, and opening a book is also checked through
 * the post that PostSingleton holds afterwards.
 */
package com.veldelix

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.veldelix.database.Post
import com.veldelix.database.PostRepository
import com.veldelix.fragments.UserFragment
import com.veldelix.utils.PostSingleton
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The user tab's jobs, from the launcher, against the stub backend. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class UserTabTest {

    @Test
    fun currentRowShowsTheSavedFavoritesAndOpensOne() {
        val posts = PostRepository(Phone.app)
        // The title is what the row is searched for and how the row to tap is found; pID 120 is
        // what assertPostInfoOpened then expects.
        posts.insertPosts(Post(120, "Vầng Trăng Thiên Hà", "A", "C", "", "", "", 0, 0f, 0, "", "", 0, 10, "", "", 0, ""), 1)
        val user = userTab()
        val row = user.findViewById<RecyclerView>(R.id.current_recycler)
        // The row is polled until the title appears, and only then is its position looked up.
        Phone.waitUntil("the current row") { "Vầng Trăng Thiên Hà" in titles(row) }
        Phone.tap(rowAt(row, titles(row).indexOf("Vầng Trăng Thiên Hà"))!!)
        assertPostInfoOpened(user, 120)
    }

    @Test
    fun suggestedBooksComeFromTheBackendAndOpenOne() {
        val user = userTab()
        val grid = user.findViewById<RecyclerView>(R.id.suggestion_recycler)
        Phone.waitUntil("the suggestions") { grid.childCount > 0 }
        // itemCount counts the whole list, not only the cards laid out on screen.
        assertEquals(12, grid.adapter!!.itemCount)
        val card = grid.getChildAt(0)
        val title = card.findViewById<TextView>(R.id.book_tile_id).text.toString()
        Phone.tap(card)
        // null skips the id check, as a backend book's pID isn't known here; the title captured
        // before the tap is compared instead.
        assertPostInfoOpened(user, null)
        assertEquals(title, PostSingleton.instance.post!!.title)
    }

    @Test
    fun favoritesHistoryAndDownloadsOpenTheirLists() {
        val user = userTab()
        for ((link, status) in listOf(R.id.more_favorite to 1, R.id.more_history to 2, R.id.more_download to 3)) {
            Phone.tap(user.findViewById(link))
            // nextStartedActivityForResult takes the entry off Robolectric's queue, so each tap's
            // intent is read before the next tap.
            val opened = shadowOf(user.context as MainActivity).nextStartedActivityForResult
            assertEquals(FavoriteActivity::class.java.name, opened.intent.component!!.className)
            // With -1 as the default, a missing extra fails instead of matching.
            assertEquals(status, opened.intent.getIntExtra("status", -1))
            assertEquals(status, opened.requestCode)
        }
    }

    /** Launches the app and taps the user tab. */
    private fun userTab(): View {
        Phone.online()
        val main = Phone.launch()
        main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_user
        Phone.idle(200)
        return main.supportFragmentManager.fragments.first { it is UserFragment }.requireView()
    }

    private fun assertPostInfoOpened(user: View, pID: Int?) {
        val opened = shadowOf(user.context as MainActivity).nextStartedActivityForResult
        assertEquals(PostInfoActivity::class.java.name, opened.intent.component!!.className)
        assertEquals(1001, opened.requestCode)
        pID?.let { assertEquals(it, PostSingleton.instance.post!!.pID) }
        assertEquals(0, PostSingleton.instance.post!!.status)
    }
}
