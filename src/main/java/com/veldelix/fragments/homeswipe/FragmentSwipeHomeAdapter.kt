package com.veldelix.fragments.homeswipe

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.veldelix.database.Post

class FragmentSwipeHomeAdapter(fm: FragmentManager, private val fragCount:Int, private val posts: List<Post>) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    /**
     * Indexes 0–3 map to One–Four, and every higher index maps to FiveFragment. A posts list
     * shorter than fragCount gives one page per post.
     */
    override fun getItem(position: Int): Fragment {
        return when (position) {
            0 -> OneFragment.newInstance(posts[position])
            1 -> TwoFragment.newInstance(posts[position])
            2 -> ThreeFragment.newInstance(posts[position])
            3 -> FourFragment.newInstance(posts[position])
            else -> FiveFragment.newInstance(posts[position])
        }
    }

    override fun getCount(): Int {
        return minOf(fragCount, posts.size)
    }

}
