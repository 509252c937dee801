/*
 * Drives a category's screen, opened by tapping its tile on the main screen's category tab. It
 * checks paging, both sort orders, an empty category and opening a post, all against the stub
 * data. openCategory switches the bottom navigation, finds the tile by its text and returns the
 * next started CategoryActivity. The tests then use the first row's title as the sign that a page
 * or order has loaded.
 */
package com.veldelix

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.veldelix.fragments.CategoryFragment
import com.veldelix.utils.PostSingleton
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CategoryScreenTest {

    /** From the category tab, taps the category named [name] and returns its screen. */
    private fun openCategory(name: String): CategoryActivity {
        val main = openHome()
        // Setting selectedItemId runs the navigation listener as a tap would. The idle lets the
        // category fragment attach before it is looked up.
        main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_category
        Phone.idle()
        // single() fails unless exactly one CategoryFragment is attached.
        val grid = main.supportFragmentManager.fragments.filterIsInstance<CategoryFragment>().single()
            .requireView().findViewById<RecyclerView>(R.id.grid_view_categories)
        // first throws if no row within the adapter's count has this name.
        val row = (0 until grid.adapter!!.itemCount).first { titleAt(grid, it, R.id.text_custom_one_text) == name }
        Phone.tap(rowAt(grid, row)!!)
        return Phone.next(main)
    }

    private fun list(screen: CategoryActivity) = screen.findViewById<RecyclerView>(R.id.category_recycler)

    private fun tapText(screen: CategoryActivity, text: Int) = Phone.tap(viewWithText(screen.window.decorView, screen.getString(text)))

    private fun waitForFirst(screen: CategoryActivity, title: String) =
        Phone.waitUntil("\"$title\" first") { titleAt(list(screen), 0) == title }

    @Test
    fun aCategoryListsItsPostsPageByPageAndATapOpensThePost() {
        val screen = openCategory("Truyện Ma - Kinh Dị")
        waitForFirst(screen, "Cánh Cửa Trong Sương")
        // Both pages of this category hold 10 posts, so the count alone cannot tell them apart.
        // The first title does.
        assertEquals(10, list(screen).adapter!!.itemCount)
        val pages = screen.findViewById<RecyclerView>(R.id.pageRecycler)
        assertEquals(listOf("1", "2"), titles(pages, R.id.chapter))

        tapText(screen, R.string.page_next)
        waitForFirst(screen, "Lời Thề Phương Bắc")
        assertEquals(10, list(screen).adapter!!.itemCount)
        tapText(screen, R.string.page_previous)
        waitForFirst(screen, "Cánh Cửa Trong Sương")
        // Row 1 of the page list is page "2", so it must match the next-page result.
        Phone.tap(rowAt(pages, 1)!!)
        waitForFirst(screen, "Lời Thề Phương Bắc")

        Phone.tap(rowAt(list(screen), 0)!!)
        assertEquals(PostInfoActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        // The first post on page two is ID 186. Tapping it must store that post in PostSingleton
        // and open PostInfoActivity.
        assertEquals(186, PostSingleton.instance.post!!.pID)
    }

    @Test
    fun theOrderSwitchesBetweenOldestAndNewest() {
        val screen = openCategory("Truyện Ma - Kinh Dị")
        waitForFirst(screen, "Cánh Cửa Trong Sương")
        Phone.tap(screen.findViewById(R.id.fillTextType))
        tapText(screen, R.string.sort_oldest)
        waitForFirst(screen, "Vầng Trăng Đỏ Thẫm")
        Phone.tap(screen.findViewById(R.id.fillTextType))
        tapText(screen, R.string.sort_newest)
        waitForFirst(screen, "Cánh Cửa Trong Sương")
    }

    @Test
    fun anEmptyCategoryHidesTheLoader() {
        val screen = openCategory("Truyện Dài")
        // With no posts there is no first title to wait for, so the loader hiding marks the end of
        // loading.
        Phone.waitUntil("the loader to hide") { screen.findViewById<View>(R.id.bottom_loader).visibility == View.GONE }
        assertEquals(0, list(screen).adapter!!.itemCount)
    }
}
