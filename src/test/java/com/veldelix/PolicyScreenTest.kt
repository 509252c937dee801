/*
 * Robolectric test that opens the home screen's navigation drawer without animation, taps the
 * policy entry by its text, and checks that PolicyActivity shows its title in the action bar and
 * the full policy text from resources, visibly.
 */
package com.veldelix

import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.veldelix.utils.PolicyActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PolicyScreenTest {

    @Test
    fun theDrawersPolicyLinkShowsThePolicyText() {
        val main = openHome()
        // Passing false skips the animation, so one idle is enough for the drawer's items to be
        // tappable.
        main.findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START, false)
        Phone.idle()
        Phone.tap(viewWithText(main.window.decorView, "Chính sách bảo mật"))
        val policy = Phone.next<PolicyActivity>(main)
        assertEquals(policy.getString(R.string.policy_title), policy.supportActionBar!!.title)
        val text = policy.findViewById<TextView>(R.id.policy_text)
        assertEquals(policy.getString(R.string.policy_text), text.text.toString())
        assertTrue(text.isShown && text.text.startsWith("Ứng dụng này tôn trọng quyền riêng tư"))
    }
}
