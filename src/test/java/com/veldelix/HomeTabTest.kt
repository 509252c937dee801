/*
 * Each test launches MainActivity with the stub backend online and finds the home fragment's view.
 * It then waits for the parts that fill later before checking them. Expected section content is
 * read back from the config.txt the app saved, so the positions 5, 13, 33, 53, 73 and 93 index
 * that file's JSON array. Links are checked through the intent recorded for
 * startActivityForResult: request code 1001 for lists, posts, channels and authors, and 1004 for
 * notifications. Returning screens are fed back with Phone.result or receiveResult. The
 * "user_infor" preferences carry the badge count and sign-in state between the test and the app.
 */
package com.veldelix

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import androidx.viewpager.widget.ViewPager
import com.veldelix.database.bookmark.Bookmark
import com.veldelix.database.bookmark.BookmarkRepository
import com.veldelix.fragments.HomeFragment
import com.veldelix.fragments.homeswipe.FourFragment
import com.veldelix.utils.DownloadImage
import com.veldelix.utils.PostSingleton
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import java.io.File
import java.time.Duration

/** The home tab's jobs, from the launcher, against the stub backend. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class HomeTabTest {
    /**
     * A getter, so each use reads the preferences of the current test's application.
     */
    private val ui get() = Phone.app.getSharedPreferences("user_infor", Context.MODE_PRIVATE)

    @Test
    fun featuredCarouselShowsTheFirstFivePostsWithDotsAndOpensOne() {
        val main = launch()
        val home = home(main)
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.frag_header).visibility)
        val carousel = home.findViewById<ViewPager>(R.id.frag_swipe)
        // The carousel holds only five pages, one for each of the first five posts in config.txt.
        Phone.waitUntil("the carousel") { carousel.adapter?.count == 5 }
        // Page 3 is the fourth page, so only the fourth dot should be filled. The idle lets the
        // page-change listener update the dots.
        carousel.currentItem = 3
        Phone.idle(300)
        val dots = listOf(R.id.state_1, R.id.state_2, R.id.state_3, R.id.state_4, R.id.state_5)
        assertEquals(
            listOf(false, false, false, true, false),
            dots.map { shadowOf(home.findViewById<ImageView>(it).drawable).createdFromResId == R.drawable.ic_state_record_white_24dp })
        // FourFragment is the carousel page at index 3. Tapping its view must open the post at
        // position 3 of config.txt.
        Phone.tap(main.supportFragmentManager.fragments.first { it is HomeFragment }.childFragmentManager.fragments
            .first { it is FourFragment }.requireView())
        assertPostInfoOpened(main, config(main).getJSONObject(3))
    }

    @Test
    fun aPosterThatArrivesAfterItsScreenIsGoneIsDropped() {
        Phone.online()
        val crashes = mutableListOf<Throwable>()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        try {
            // As a header page starts it, with a screen that nothing holds any more.
            DownloadImage(ContextWrapper(Phone.app), ImageView(Phone.app), "https://api.example/vietnamese/poster/101.jpg", "gone", 2)
            // System.gc gives the runtime a chance to collect the unheld screen before the image
            // arrives. The idle lets the request finish.
            System.gc()
            Phone.idle(1000)
            // Any exception thrown while the poster is delivered lands in crashes and fails the
            // test.
            assertEquals(emptyList<Throwable>(), crashes)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(null)
        }
    }

    @Test
    fun homeSectionsShowTheirSlicesOfConfigTxtAndOpenAPost() {
        val main = launch()
        val home = home(main)
        val posts = config(main)
        // Maps each section's recycler to the config.txt position that its first card must show.
        val sections = mapOf(R.id.hot_recycler to 5, R.id.popular_recycler to 13, R.id.topRate_recycler to 33,
            R.id.truyenma_recycler to 73, R.id.tienhiep_recycler to 93)
        // The new-books section is waited on separately because its first card holds three titles
        // rather than one.
        Phone.waitUntil("the sections") { sections.keys.all { firstCard(home, it) != null } && firstCard(home, R.id.newBook_recycler) != null }
        for ((id, from) in sections) {
            assertEquals(posts.getJSONObject(from).getString("post_title"), firstCard(home, id)!!.findViewById<TextView>(R.id.book_tile_id).text.toString())
        }
        val newBooks = firstCard(home, R.id.newBook_recycler)!!
        // The new-books card shows positions 53, 54 and 55: title_newbook1 is 53, bookLayout2 is
        // 54 and title_newbook3 is 55.
        assertEquals(posts.getJSONObject(53).getString("post_title"), newBooks.findViewById<TextView>(R.id.title_newbook1).text.toString())
        assertEquals(posts.getJSONObject(55).getString("post_title"), newBooks.findViewById<TextView>(R.id.title_newbook3).text.toString())
        Phone.tap(firstCard(home, R.id.popular_recycler)!!)
        assertPostInfoOpened(main, posts.getJSONObject(13))
        Phone.tap(newBooks.findViewById(R.id.bookLayout2))
        assertPostInfoOpened(main, posts.getJSONObject(54))
    }

    @Test
    fun moreLinksOpenTheWholeLists() {
        val main = launch()
        val home = home(main)
        val search = SearchActivity::class.java.name
        val category = CategoryActivity::class.java.name
        // Each more-link's expected screen and extras. The category ID is an Int, while the search
        // extras are all strings.
        val links = listOf(
            Triple(R.id.hotMoreLayout, search, mapOf("query" to "truyenhot", "title" to "Truyện Hay", "type" to "0")),
            Triple(R.id.popularMoreLayout, search, mapOf("query" to "popular", "title" to "Top Nghe Nhiều", "type" to "0")),
            Triple(R.id.topRateMoreLayout, search, mapOf("query" to "topRateMoreLayout", "title" to "Top Đánh Giá", "type" to "0")),
            Triple(R.id.newBookMoreLayout, search, mapOf("query" to "newBookMoreLayout", "title" to "Truyện Mới", "type" to "0")),
            Triple(R.id.truyenmaMoreLayout, category, mapOf("title" to "Truyện Ma - Kinh Dị", "category" to 4)),
            Triple(R.id.tienhiepMoreLayout, category, mapOf("title" to "Truyện Tiên Hiệp", "category" to 3)))
        for ((id, screen, extras) in links) {
            Phone.tap(home.findViewById(id))
            // Reading the recorded intent consumes it, so each loop step sees only the screen its
            // own tap started.
            val opened = shadowOf(main).nextStartedActivityForResult
            assertEquals(screen, opened.intent.component!!.className)
            assertEquals(1001, opened.requestCode)
            // The key is passed as the assertion message, so a failure names the extra that
            // differed.
            extras.forEach { (key, value) -> assertEquals(key, value, opened.intent.extras!!.get(key)) }
        }
    }

    @Test
    fun channelsLinkOpensTheChannelScreen() {
        val main = launch()
        Phone.tap(home(main).findViewById(R.id.youtubeMusic))
        assertOpened(main, ChannelActivity::class.java, 1001)
    }

    @Test
    fun updatedBooksLinkShowsTheBadgeAndOpensTheNotifications() {
        // commit writes synchronously, so the count is stored before the launch reads it.
        ui.edit().putInt("notification", 2).commit()
        val main = launch()
        val badge = home(main).findViewById<TextView>(R.id.number_notification)
        assertEquals(View.VISIBLE, badge.visibility)
        // The badge must show at least the stored 2. A higher number still passes.
        assertTrue(badge.text.toString().toInt() >= 2)
        Phone.tap(home(main).findViewById(R.id.notification))
        assertOpened(main, NotificationActivity::class.java, 1004)
    }

    @Test
    fun notificationsSeenAfterTurningThePhoneHideTheBadge() {
        ui.edit().putInt("notification", 2).commit()
        // recreate replaces the activity, as turning the phone does, so the new instance is found
        // among the RESUMED activities.
        launch().recreate()
        Phone.idle(200)
        // single() fails unless exactly one MainActivity is resumed.
        val main = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).filterIsInstance<MainActivity>().single()
        val badge = home(main).findViewById<TextView>(R.id.number_notification)
        assertEquals(View.VISIBLE, badge.visibility)
        Phone.tap(home(main).findViewById(R.id.notification))
        val seen = Phone.next<NotificationActivity>(main)
        // Going back and handing the result to main is what must hide the badge on the recreated
        // screen.
        seen.onBackPressed()
        Phone.result(seen, main)
        assertEquals(View.GONE, badge.visibility)
    }

    @Test
    fun signInOpensLoginAndTheHeaderShowsTheProfileAfterwards() {
        val main = launch()
        val home = home(main)
        assertEquals(main.getString(R.string.loginLabel), home.findViewById<TextView>(R.id.username).text.toString())
        Phone.tap(home.findViewById(R.id.login))
        val login = shadowOf(main).nextStartedActivityForResult
        assertEquals(LoginFaceBookActivity::class.java.name, login.intent.component!!.className)
        // What LoginFaceBookActivity leaves behind on a sign-in: the prefs and the avatar file.
        ui.edit().putBoolean("signed", true).putString("name", "Minh Anh").commit()
        // The avatar is an 8 by 8 JPEG named profile_user_image.jpg in the app's
        // "audiobooks_thumbnails" directory.
        File(main.getDir("audiobooks_thumbnails", Context.MODE_PRIVATE), "profile_user_image.jpg").outputStream().use {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        // Even a cancelled result must make the header read the sign-in preferences again.
        shadowOf(main).receiveResult(login.intent, Activity.RESULT_CANCELED, null)
        Phone.idle(100)
        assertEquals("Minh Anh", home.findViewById<TextView>(R.id.username).text.toString())
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.avatarLogin).visibility)
        assertEquals(View.GONE, home.findViewById<View>(R.id.iconLogin).visibility)
    }

    @Test
    fun authorsLinkOpensTheArtistScreen() {
        val main = launch()
        Phone.tap(home(main).findViewById(R.id.artist))
        assertOpened(main, ArtistActivity::class.java, 1001)
    }

    @Test
    fun followedBooksWithNewChaptersAreFoundOnOpenAndOnPullToRefresh() {
        // Clears a track another test may have left in the shared PostSingleton.
        PostSingleton.instance.audioTrack = null
        val bookmarks = BookmarkRepository(Phone.app)
        bookmarks.insertBookmark(Bookmark(118, 1, 2, 0, 0))
        // The launch happens only after the bookmark can be read back.
        Phone.waitUntil("the followed book") { bookmarks.getBookmarkByID(118).isNotEmpty() }
        val main = launch()
        // The launch checks followed books, and the stub reports 4 chapters for 118, which must be
        // written into its bookmark.
        Phone.waitUntil("the update of 118") { bookmarks.getBookmarkByID(118)[0].numberofchapter == 4 }
        val badge = home(main).findViewById<TextView>(R.id.number_notification)
        assertEquals(View.VISIBLE, badge.visibility)
        // The badge must show exactly the count stored in the preferences.
        assertEquals(ui.getInt("notification", 0).toString(), badge.text.toString())

        bookmarks.insertBookmark(Bookmark(119, 1, 2, 0, 0))
        Phone.waitUntil("the second book") { bookmarks.getBookmarkByID(119).isNotEmpty() }
        // 119 is added after the launch, so only the pull to refresh can find its update.
        pullToRefresh(main, home(main).findViewById(R.id.swiperefresh))
        Phone.waitUntil("the update of 119") { bookmarks.getBookmarkByID(119)[0].numberofchapter == 4 }
        Phone.tap(home(main).findViewById(R.id.notification))
        val updated = Phone.next<NotificationActivity>(main)
        Phone.waitUntil("the updated books") {
            // containsAll accepts other entries, as long as both updated books are listed.
            titles(updated.findViewById(R.id.recycler), R.id.post_title).containsAll(listOf("Tiếng Gọi Cuối Cùng", "Thanh Kiếm Bí Ẩn"))
        }
        // Seen with nothing played: back on the home tab, the badge goes.
        updated.onBackPressed()
        Phone.result(updated, main)
        // Coming back from the list with nothing played must hide the badge.
        assertEquals(View.GONE, badge.visibility)
    }

    @Test
    fun backendsNoticeIsShown() {
        val main = launch()
        val notice = home(main).findViewById<TextView>(R.id.notice)
        Phone.waitUntil("the notice") { notice.visibility == View.VISIBLE }
        assertEquals("Chào mừng bạn đến với thư viện sách nói. Chúc bạn nghe truyện vui vẻ!", notice.text.toString())
    }

    // ---- helpers ----

    private fun launch(): MainActivity {
        Phone.online()
        return Phone.launch()
    }

    private fun home(main: MainActivity) = main.supportFragmentManager.fragments.first { it is HomeFragment }.requireView()

    /**
     * Only the first line is read, as the whole JSON array is expected on one line.
     */
    private fun config(main: MainActivity) = JSONArray(main.openFileInput("config.txt").bufferedReader().readLine())

    /**
     * getChildAt(0) is null until the recycler has laid out a row, which is why it serves as the
     * readiness test.
     */
    private fun firstCard(home: View, recycler: Int): View? = home.findViewById<RecyclerView>(recycler).getChildAt(0)

    private fun assertPostInfoOpened(main: MainActivity, post: JSONObject) {
        assertOpened(main, PostInfoActivity::class.java, 1001)
        assertEquals(post.getString("ID").toInt(), PostSingleton.instance.post!!.pID)
        // Posts opened from the home tab must be stored with status 0.
        assertEquals(0, PostSingleton.instance.post!!.status)
    }

    private fun assertOpened(main: MainActivity, screen: Class<*>, requestCode: Int) {
        // Reading the recorded intent consumes it, so each call checks the next screen started.
        val opened = shadowOf(main).nextStartedActivityForResult
        assertEquals(screen.name, opened.intent.component!!.className)
        assertEquals(requestCode, opened.requestCode)
    }

    /** Drags a finger down the home page from its top and lets the spinner settle. */
    private fun pullToRefresh(main: MainActivity, layout: SwipeRefreshLayout) {
        // Every event shares this down time as the start of one gesture.
        val down = SystemClock.uptimeMillis()
        val x = layout.width / 2f
        fun touch(action: Int, y: Float) = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0)
        layout.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 20f))
        // Twenty moves of 60 px take the finger from y 20 to y 1220, with a 20 ms idle between
        // moves so the pull is gradual.
        for (step in 1..20) {
            layout.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 20f + step * 60f))
            Phone.idle(20)
        }
        // The release is at 1220, where the last move ended.
        layout.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 1220f))
        // A drag that long passes the trigger distance, so refreshing must already have started.
        assertTrue(layout.isRefreshing)
        // The spinner's animation starts on the next frame and calls the refresh listener on the frame
        // after its end (Robolectric's own animation runner would end it without that call).
        Phone.frame(main)
        // One second is well past the spinner's animation. The next two frames end it and then
        // call the listener.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        repeat(2) { Phone.frame(main) }
        // After the refresh has run, the spinner must have stopped.
        assertFalse(layout.isRefreshing)
    }
}
