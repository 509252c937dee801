/*
 * Holds the pages in a list in the order they are added and returns them to the pager by position,
 * so page index equals add order and the count is the list size.
 */
package com.veldelix.utils

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/**
 * The main screen's pages, in the order they are added.
 */
class ViewPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    private val fragments = ArrayList<Fragment>()

    fun addFragment(fragment: Fragment) {
        fragments.add(fragment)
    }

    override fun getItem(position: Int): Fragment {
        // A position outside 0 until the list size throws, so every page must be added before the
        // pager asks for it.
        return fragments[position]
    }

    override fun getCount(): Int {
        return fragments.size
    }
}
