/*
 * Drives the search screen the ways a user reaches it: a typed query from the home toolbar, a home
 * section's more link, and a name on the authors-and-narrators screen. Each test opens the app
 * with openHome, gets the started SearchActivity from Phone.next, and waits with waitForResults
 * before reading rows by position through titleAt. The expected titles and counts are what the
 * backend serves for each query.
 */
package com.veldelix

import android.view.View
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SearchScreenTest {

    /** Opens the authors-and-narrators screen from the home tab. */
    private fun openArtists(): ArtistActivity {
        val main = openHome()
        Phone.tap(main.findViewById(R.id.artist))
        val artists = Phone.next<ArtistActivity>(main)
        // The list starts empty, so this waits until the adapter holds at least one name.
        Phone.waitUntil("the artists") { (artists.findViewById<RecyclerView>(R.id.recycler).adapter?.itemCount ?: 0) > 0 }
        return artists
    }

    /** Taps [name] in the authors-and-narrators list and returns the search screen. */
    private fun searchArtist(artists: ArtistActivity, name: String): SearchActivity {
        val list = artists.findViewById<RecyclerView>(R.id.recycler)
        // Looks names up in each row's name view, not the book title view, and taps the row at
        // that index.
        Phone.tap(rowAt(list, titles(list, R.id.name).indexOf(name))!!)
        return Phone.next(artists)
    }

    private fun list(screen: SearchActivity) = screen.findViewById<RecyclerView>(R.id.search_recycler)

    /**
     * At least count rows, not exactly; tests that need an exact number idle afterwards and then
     * count.
     */
    private fun waitForResults(screen: SearchActivity, count: Int) =
        Phone.waitUntil("$count results") { (list(screen).adapter?.itemCount ?: 0) >= count }

    @Test
    fun aKeywordListsTheMatchingPosts() {
        val screen = searchFromHome(openHome(), "Thanh Kiếm")
        waitForResults(screen, 10)
        // A second more of main-thread time, so a surplus page would have arrived before the exact
        // count of 10 is checked.
        Phone.idle(1000)
        val found = titles(list(screen))
        assertEquals(10, found.size)
        // The titles go in the failure message, so a failing run shows which result broke the
        // prefix rule.
        assertTrue(found.toString(), found.all { it!!.startsWith("Thanh Kiếm") })
        assertEquals(View.GONE, screen.findViewById<View>(R.id.notify).visibility)
    }

    @Test
    fun aSearchWithNoResultShowsItsNotice() {
        val screen = searchFromHome(openHome(), "không có truyện này")
        Phone.waitUntil("the notice") { screen.findViewById<View>(R.id.notify).visibility == View.VISIBLE }
        // With no results, the notice shows and the bottom loader stays hidden.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.bottom_loader).visibility)
    }

    @Test
    fun aNewSearchDropsTheResultsOfTheOneBefore() {
        val screen = searchFromHome(openHome(), "Thanh Kiếm")
        waitForResults(screen, 10)
        val box = screen.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.search).actionView as SearchView
        // Two searches are submitted back to back after the first one, so late replies for Thanh
        // Kiếm or Tiên Lộ could still come in; after the idle, the list must hold none of them.
        box.setQuery("Tiên Lộ", true)
        box.setQuery("không có truyện này", true)
        Phone.waitUntil("the notice") { screen.findViewById<View>(R.id.notify).visibility == View.VISIBLE }
        Phone.idle(1000)
        assertEquals(0, list(screen).adapter!!.itemCount)
    }

    @Test
    fun aHomeSectionLoadsMoreOnScroll() {
        val main = openHome()
        Phone.tap(main.findViewById(R.id.newBookMoreLayout))
        val screen = Phone.next<SearchActivity>(main)
        waitForResults(screen, 10)
        Phone.idle(1000)
        val loaded = list(screen).adapter!!.itemCount
        // Scrolling the last loaded row into view is what asks for the next page; the wait then
        // needs at least one more row.
        rowAt(list(screen), loaded - 1)
        waitForResults(screen, loaded + 1)
        assertEquals("Tiên Lộ Trên Núi", titleAt(list(screen), 0))
        // titleAt gives null past the end, so this also requires at least 21 rows, more than the
        // first wait's 10.
        assertEquals("Con Đường Mùa Thu", titleAt(list(screen), 20))
        // The count Phone.volleyThreads reports must stay at 5 or below after several pages have
        // loaded.
        assertTrue("one request queue serves every page", Phone.volleyThreads() <= 5)
    }

    @Test
    fun anAuthorAndANarratorListTheirPosts() {
        val artists = openArtists()
        val author = searchArtist(artists, "Bùi Gia Huy")
        // Fourteen results each, checked at both ends: position 0 and position 13.
        waitForResults(author, 14)
        assertEquals("Hồn Ma Vô Tận", titleAt(list(author), 0))
        assertEquals("Con Đường Cuối Cùng", titleAt(list(author), 13))

        // The same artists screen serves both searches; each tap starts a new search screen from
        // it.
        val narrator = searchArtist(artists, "MC Thu Trang")
        waitForResults(narrator, 14)
        assertEquals("Con Đường Mùa Thu", titleAt(list(narrator), 0))
        assertEquals("Vầng Trăng Xa Xôi", titleAt(list(narrator), 13))
    }
}
