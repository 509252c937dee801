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
    override fun getItem(i: Int): Fragment {
        return when (i) {
            0 -> OneFragment.newInstance(posts[i])
            1 -> TwoFragment.newInstance(posts[i])
            2 -> ThreeFragment.newInstance(posts[i])
            3 -> FourFragment.newInstance(posts[i])
            else -> FiveFragment.newInstance(posts[i])
        }
    }

    override fun getCount(): Int {
        return minOf(fragCount, posts.size)
    }

}
