/*
 * Each test seeds the post table through PostRepository, or clears part of it with raw SQL, then
 * starts the app with openHome, reaches a list screen from a tab, and reads, taps or swipes rows
 * through the ScreenSteps helpers and Phone. The status number passed to saved picks the list:
 * here 1, 2 and 3 go with the favorites, history and downloads links. Lists may still hold posts
 * from earlier tests, so checks find rows by title. They read fixed positions only after the test
 * has cleared the rows that could come first.
 */
package com.veldelix

import android.app.Activity
import android.os.Environment
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.veldelix.database.Post
import com.veldelix.database.PostDatabase
import com.veldelix.database.PostRepository
import com.veldelix.database.bookmark.Bookmark
import com.veldelix.database.bookmark.BookmarkRepository
import com.veldelix.utils.PostSingleton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The favorites, history, downloads and updated-books lists. What earlier use left on the phone (a saved post, a
 * downloaded book's files, a book followed at an older chapter count) is put there through the app's own repositories
 * before the app starts; each test takes its own posts, since the app's Room database outlives a test's app in this JVM.
 */
@RunWith(RobolectricTestRunner::class)
class SavedListsTest {
    /**
     * A getter, so each use builds a new PostRepository on Phone.app and follows whichever app the
     * current test started.
     */
    private val repository get() = PostRepository(Phone.app)

    /**
     * Only the id, title and chapter count vary. The id is also worked into the image names, the
     * URLs and the slug, so each test's post differs in every such field.
     */
    private fun post(pID: Int, title: String, chapters: Int) = Post(pID, title, "Tác giả", "Giới thiệu", "Audiobooks",
        "$pID.jpg", "$pID-poster.jpg", 100, 4f, 10, "https://api.example/vietnamese/audio/$pID", "", 0, chapters,
        "https://api.example/vietnamese/audio/$pID", "slug-$pID", 1, "Audiobooks")

    private fun saved(post: Post, status: Int) = repository.insertPosts(post, status)

    /**
     * A file named "<pID>_<chapter>.mp3" in the public Downloads folder; for example, post 214
     * chapter 2 gives 214_2.mp3.
     */
    private fun downloadedFile(pID: Int, chapter: Int) =
        File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "${pID}_$chapter.mp3")

    /** From the user tab, opens the list behind [link]: its screen, once it shows [title]. */
    private fun openList(main: MainActivity, link: Int, title: String): FavoriteActivity {
        // Setting selectedItemId switches tabs as a tap on the bottom bar would; the idle lets the
        // user tab lay out before its link is tapped.
        main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_user
        Phone.idle()
        Phone.tap(main.findViewById(link))
        val screen = Phone.next<FavoriteActivity>(main)
        // The screen can open before its rows are filled, so this polls the titles instead of
        // reading them once.
        Phone.waitUntil("$title saved") { title in titles(list(screen)) }
        return screen
    }

    private fun list(screen: Activity) = screen.findViewById<RecyclerView>(R.id.recycler)

    @Test
    fun eachListShowsItsSavedPostsAndATapPlays() {
        // Three posts, one per status, so each list has exactly one of them to show.
        saved(post(211, "Chiếc Hộp Cổ Xưa", 3), 1)
        saved(post(212, "Bóng Đêm Thiên Hà", 3), 2)
        saved(post(213, "Dòng Sông Xa Xôi", 3), 3)
        val main = openHome()
        for ((link, title, label) in listOf(Triple(R.id.more_favorite, "Chiếc Hộp Cổ Xưa", R.string.title_favorite),
                Triple(R.id.more_history, "Bóng Đêm Thiên Hà", R.string.title_recent),
                Triple(R.id.more_download, "Dòng Sông Xa Xôi", R.string.title_downloaded))) {
            val screen = openList(main, link, title)
            // The header must show the label string that goes with the link that opened it.
            assertEquals(screen.getString(label), screen.findViewById<TextView>(R.id.title).text.toString())
            val titles = titles(list(screen))
            // Counts only these three titles, since earlier tests' posts may also be listed: the
            // favorites list, for example, must hold Chiếc Hộp Cổ Xưa and neither of the other
            // two, giving 1.
            assertEquals(1, titles.count { it in listOf("Chiếc Hộp Cổ Xưa", "Bóng Đêm Thiên Hà", "Dòng Sông Xa Xôi") })
            // titles maps positions 0 until itemCount in order, so the title's index is also its
            // adapter position.
            Phone.tap(rowAt(list(screen), titles.indexOf(title))!!)
            assertEquals(PlayerActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
            // Besides opening the player, the tap must leave the tapped post as the shared audio
            // track.
            assertEquals(title, PostSingleton.instance.audioTrack!!.title)
        }
    }

    @Test
    fun deletingADownloadInEditModeRemovesItAndItsFiles() {
        saved(post(214, "Cánh Cửa Lưu Ly", 2), 3)
        // Two files to match the post's two chapters; parent folders are made first so writeText
        // has a place to write.
        for (chapter in 1..2) downloadedFile(214, chapter).apply { parentFile!!.mkdirs() }.writeText("mp3")
        val screen = openList(openHome(), R.id.more_download, "Cánh Cửa Lưu Ly")
        val row = titles(list(screen)).indexOf("Cánh Cửa Lưu Ly")
        // The row's clear button stays hidden until edit mode is on.
        assertEquals(View.GONE, rowAt(list(screen), row)!!.findViewById<View>(R.id.clear).visibility)

        Phone.tap(screen.findViewById(R.id.deleteTextView))
        Phone.tap(rowAt(list(screen), row)!!.findViewById(R.id.clear))
        // The row must be gone right after the tap, while the files may go later, hence the wait
        // below.
        assertFalse(titles(list(screen)).contains("Cánh Cửa Lưu Ly"))
        Phone.waitUntil("the files deleted") { !downloadedFile(214, 1).exists() && !downloadedFile(214, 2).exists() }
    }

    @Test
    fun theEmptyBoxGoesOnceADownloadIsListedAgain() {
        // Removes every download left by earlier tests, so post 215 is the only row: that is why
        // position 0 is its row, and why the empty box can appear once it is cleared.
        PostDatabase.getInstance(Phone.app)!!.openHelper.writableDatabase.execSQL("DELETE FROM post_table WHERE status = 3")
        saved(post(215, "Ngọn Đèn Cuối Phố", 1), 3)
        val screen = openList(openHome(), R.id.more_download, "Ngọn Đèn Cuối Phố")
        Phone.tap(screen.findViewById(R.id.deleteTextView))
        Phone.tap(rowAt(list(screen), 0)!!.findViewById(R.id.clear))
        val box = screen.findViewById<View>(R.id.box)
        Phone.waitUntil("the empty box") { box.visibility == View.VISIBLE }
        // Saved while the screen stays open: the list has to pick up the new download without
        // being reopened, and then hide the box again.
        saved(post(216, "Chiếc Lá Mùa Thu", 1), 3)
        Phone.waitUntil("the new download") { "Chiếc Lá Mùa Thu" in titles(list(screen)) }
        assertEquals(View.GONE, box.visibility)
    }

    /**
     * The phone follows post 102 from when it had 5 chapters; the backend now has 12. Updates of 102 that earlier tests
     * listed are gone, so the one the list shows is this test's.
     */
    private fun followed() {
        PostDatabase.getInstance(Phone.app)!!.openHelper.writableDatabase
            .execSQL("DELETE FROM post_table WHERE pID = ? AND status = 4", arrayOf<Any>(102))
        val bookmarks = BookmarkRepository(Phone.app)
        // The constructor's arguments stand as the doc above describes them; only post 102 matters
        // to the checks below.
        bookmarks.insertBookmark(Bookmark(102, 3, 5, 60, 0))
        // The insert is not seen at once, so this waits until the repository returns the bookmark.
        Phone.waitUntil("the bookmark") { bookmarks.getBookmarkByID(102).isNotEmpty() }
    }

    /** The home tab's updated-books link, once its badge shows: the list, once it shows post 102 with 12 chapters. */
    private fun openUpdatedBooks(): NotificationActivity {
        followed()
        val main = openHome()
        val badge = main.findViewById<TextView>(R.id.number_notification)
        // The badge must be both visible and carry text before the link is tapped.
        Phone.waitUntil("the badge") { badge.visibility == View.VISIBLE && badge.text.isNotEmpty() }
        Phone.tap(main.findViewById(R.id.notification))
        val screen = Phone.next<NotificationActivity>(main)
        Phone.waitUntil("post 102's update") {
            ("Mùa Hạ Bí Ẩn" to "12") in titles(list(screen), R.id.post_title).zip(titles(list(screen), R.id.chapter))
        }
        return screen
    }

    @Test
    fun updatedBooksAreListedAndATapPlays() {
        val screen = openUpdatedBooks()
        // Row 0 is this test's update, because followed() removed the older ones for post 102.
        assertEquals("Mùa Hạ Bí Ẩn", titleAt(list(screen), 0, R.id.post_title))
        assertEquals("12", titleAt(list(screen), 0, R.id.chapter))
        Phone.tap(rowAt(list(screen), 0)!!)
        assertEquals(PlayerActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        assertEquals(102, PostSingleton.instance.audioTrack!!.pID)
    }

    @Test
    fun swipingAnUpdatedBookDeletesIt() {
        val screen = openUpdatedBooks()
        // Taken before the swipe, so the wait below expects exactly one row fewer, for example 3
        // before and 2 after.
        val count = list(screen).adapter!!.itemCount
        swipe(list(screen), rowAt(list(screen), 0)!!)
        Phone.waitUntil("the row gone") { list(screen).adapter!!.itemCount == count - 1 }
    }

    /** Drags [row] across its list to the right and lets go, as a finger does. */
    private fun swipe(list: RecyclerView, row: View) {
        // The vertical middle of the row, kept for every event so the drag stays on that row.
        val y = row.top + row.height / 2f
        val start = SystemClock.uptimeMillis()
        // Every event shares start as its down time, and each event's own time is start plus at,
        // so the list sees one gesture.
        fun touch(action: Int, x: Float, at: Long) =
            list.dispatchTouchEvent(MotionEvent.obtain(start, start + at, action, x, y, 0))
        touch(MotionEvent.ACTION_DOWN, 10f, 0)
        // Ten moves, 10 ms apart, each a tenth of the width further right: with a width of 1000, x
        // runs 110, 210, …, 1010.
        for (i in 1..10) touch(MotionEvent.ACTION_MOVE, 10f + i * list.width / 10f, i * 10L)
        touch(MotionEvent.ACTION_UP, list.width.toFloat(), 110)
        // Lets the main thread run after the release, so what the swipe sets off can act before
        // the caller's wait.
        Phone.idle(1000)
    }
}
