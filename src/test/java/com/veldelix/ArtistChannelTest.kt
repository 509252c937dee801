/*
 * Checks the artist list, the channel list and one channel's screen against the stub backend,
 * opening each from the home tab. Each test reaches its screen with taps and then waits on list
 * rows instead of on the network, because the lists fill after the screen opens. Channel tests
 * share openChannel, which finds the channel by its row title and waits until page one shows a
 * known first post. Later steps compare row titles, page buttons, the intent that was started or
 * the track held in PostSingleton.
 */
package com.veldelix

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.veldelix.utils.PostSingleton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ArtistChannelTest {
    /**
     * Every channel-screen test opens this channel, and openChannel finds it by its row title, so
     * the text must match a row in the stub's channel list exactly.
     */
    private val channel = "Kênh Truyện Đêm Khuya"

    /** The home tab's channels link: the channel list, once filled. */
    private fun openChannels(): ChannelActivity {
        val main = openHome()
        Phone.tap(main.findViewById(R.id.youtubeMusic))
        val channels = Phone.next<ChannelActivity>(main)
        // A missing adapter counts as 0, so the wait keeps going until the adapter is set and
        // holds at least one channel.
        Phone.waitUntil("the channels") { (list(channels, R.id.channel_recycler).adapter?.itemCount ?: 0) > 0 }
        return channels
    }

    /** Taps [channel] in the channel list: its screen, with its first page shown. */
    private fun openChannel(): DetailsChannelActivity {
        val channels = openChannels()
        val list = list(channels, R.id.channel_recycler)
        // The row is found by its title, not by a fixed position, so the test does not depend on
        // where the channel sits in the list.
        Phone.tap(rowAt(list, titles(list, R.id.channel_tile_id).indexOf(channel))!!)
        val screen = Phone.next<DetailsChannelActivity>(channels)
        // A known first title shows that page one has arrived. A row count alone would not tell
        // which page is on screen.
        waitForFirst(screen, "Bóng Đêm Bí Ẩn")
        return screen
    }

    private fun list(screen: Activity, id: Int) = screen.findViewById<RecyclerView>(id)

    private fun posts(screen: DetailsChannelActivity) = titles(list(screen, R.id.details_recycler), R.id.title)

    /**
     * Only row 0 is compared, so a page change or re-sort shows up as a different first title.
     */
    private fun waitForFirst(screen: DetailsChannelActivity, title: String) =
        Phone.waitUntil("\"$title\" first") { titleAt(list(screen, R.id.details_recycler), 0, R.id.title) == title }

    /**
     * The button is found by the text of the string resource, so the test follows whatever that
     * resource holds.
     */
    private fun tapText(screen: DetailsChannelActivity, text: Int) =
        Phone.tap(viewWithText(screen.window.decorView, screen.getString(text)))

    @Test
    fun theArtistListFiltersByTheSearchBoxAndATapSearchesTheName() {
        val main = openHome()
        Phone.tap(main.findViewById(R.id.artist))
        val artists = Phone.next<ArtistActivity>(main)
        val list = list(artists, R.id.recycler)
        Phone.waitUntil("the artists") { (list.adapter?.itemCount ?: 0) > 0 }
        // containsAll accepts any order and any extra artists, as long as these two are present.
        assertTrue(titles(list, R.id.name).containsAll(listOf("Bùi Gia Huy", "MC Thu Trang")))

        val box = artists.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.search).actionView as SearchView
        // A query of false only filters and does not submit. The lowercase "thu tr" must still
        // match "MC Thu Trang", so the filter is expected to ignore case.
        box.setQuery("thu tr", false)
        Phone.idle(100)
        assertEquals(listOf("MC Thu Trang"), titles(list, R.id.name))
        Phone.tap(rowAt(list, 0)!!)
        // This reads the intent Robolectric recorded. SearchActivity itself is not created.
        val search = shadowOf(artists).nextStartedActivity
        assertEquals(SearchActivity::class.java.name, search.component!!.className)
        assertEquals("MC Thu Trang", search.getStringExtra("query"))
        assertEquals("MC Thu Trang", search.getStringExtra("title"))
        // Artist searches pass type "3" as a string. The home tab's more-links pass "0".
        assertEquals("3", search.getStringExtra("type"))
    }

    @Test
    fun theChannelListShowsTheBackendsChannels() {
        val channels = openChannels()
        // The stub's five channels, in the exact order the list must show them.
        assertEquals(listOf("Kênh Truyện Đêm Khuya", "Radio Cổ Tích", "Góc Kiếm Hiệp", "Sách Nói Hay", "Truyện Ma Mỗi Ngày"),
            titles(list(channels, R.id.channel_recycler), R.id.channel_tile_id))
        // Once every channel is listed, the bottom loader must be gone.
        assertEquals(View.GONE, channels.findViewById<View>(R.id.bottom_loader).visibility)
    }

    @Test
    fun aChannelListsItsPostsPageByPageAndATapPlays() {
        val screen = openChannel()
        // Page one holds 10 posts, and the two page buttons mean a second page exists.
        assertEquals(10, posts(screen).size)
        assertEquals(listOf("1", "2"), titles(list(screen, R.id.pageRecycler), R.id.chapter))
        tapText(screen, R.string.page_next)
        waitForFirst(screen, "Thanh Kiếm Mùa Thu")
        // Page two holds the remaining 5 posts, so this channel has 15 in all.
        assertEquals(5, posts(screen).size)
        tapText(screen, R.string.page_previous)
        waitForFirst(screen, "Bóng Đêm Bí Ẩn")

        // Tapping the second row must start the player and store that row's track, ID 165, in
        // PostSingleton.
        Phone.tap(rowAt(list(screen, R.id.details_recycler), 1)!!)
        assertEquals(PlayerActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        assertEquals(165, PostSingleton.instance.audioTrack!!.pID)
    }

    @Test
    fun aChannelSortsOldestFirstAndBack() {
        val screen = openChannel()
        Phone.tap(screen.findViewById(R.id.fillTextType))
        // fillTextType opens the sort choices. The choice is then tapped by its resource text.
        tapText(screen, R.string.sort_oldest)
        waitForFirst(screen, "Giấc Mơ Lưu Ly")
        Phone.tap(screen.findViewById(R.id.fillTextType))
        tapText(screen, R.string.sort_newest)
        waitForFirst(screen, "Bóng Đêm Bí Ẩn")
    }

    @Test
    fun aSearchInsideAChannelFindsItsPostsOrSaysNone() {
        val screen = openChannel()
        val box = screen.findViewById<SearchView>(R.id.channel_search)
        // Submitting a query that matches nothing shows the notice: the resource text, a space,
        // then the query.
        box.setQuery("Không có", true)
        val notice = screen.findViewById<TextView>(R.id.text_notice)
        Phone.waitUntil("the notice") { notice.visibility == View.VISIBLE }
        assertEquals(screen.getString(R.string.search_channel_notice) + " Không có", notice.text.toString())

        // backImage leaves the search and brings back page one with its 10 posts.
        Phone.tap(screen.findViewById(R.id.backImage))
        waitForFirst(screen, "Bóng Đêm Bí Ẩn")
        assertEquals(10, posts(screen).size)
        // Row 1 of the page list is page "2", so tapping it must give the same first post as the
        // next-page button.
        Phone.tap(rowAt(list(screen, R.id.pageRecycler), 1)!!)
        waitForFirst(screen, "Thanh Kiếm Mùa Thu")

        box.setQuery("Vầng Trăng", true)
        waitForFirst(screen, "Vầng Trăng Phương Bắc")
        // The search results inside the channel, in the order they must appear.
        assertEquals(listOf("Vầng Trăng Phương Bắc", "Vầng Trăng Trên Núi", "Vầng Trăng Lặng Im", "Vầng Trăng Thiên Hà"), posts(screen))
    }
}
