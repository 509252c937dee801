/*
 * Drives MainActivity under Robolectric, launched through the splash by Phone, and checks what
 * each control on the main screen does. The checks look at started intents, local broadcasts,
 * dialogs, toasts and the "user_infor" preferences. Most tests call launchSynced, which returns
 * only after the app has stored config 2 from its start-up sync. launchAgainst instead writes a
 * new "domain" between the splash's hand-over and MainActivity's start. That way MainActivity's
 * requests reach an HTTPS server built by backend, which answers only the endpoints it is given.
 * Broadcast listeners and running-service state must be set up before the tap they observe.
 */
package com.veldelix

import android.app.Activity
import android.app.ActivityManager
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import com.veldelix.service.AbPlayerService
import com.veldelix.utils.PolicyActivity
import com.veldelix.utils.PostSingleton
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.ProxySelector
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/** The main screen's own jobs: the mini-player bar, subscription, search, tabs, drawer and start-up sync. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class MainScreenTest {
    /**
     * Read again on each use through Phone.app, so it always opens the preferences of the
     * application Robolectric built for the running test; the app's synced keys, subscription
     * flags and snooze time are checked through it.
     */
    private val ui get() = Phone.app.getSharedPreferences("user_infor", Context.MODE_PRIVATE)

    // ---- X1 mini-player bar ----

    @Test
    fun miniPlayerBarSendsPlayPauseNextAndPreviousToThePlayer() {
        // The saved track has status 0 and post 104, so the bar should be visible with that
        // track's title before anything plays.
        val main = launchHoldingATrack()
        val bar = main.findViewById<View>(R.id.bottom_layout)
        assertEquals(View.VISIBLE, bar.visibility)
        assertEquals("Ngôi Nhà Ven Sông", main.findViewById<TextView>(R.id.title_controller_layout).text.toString())
        // With AbPlayerService listed as running, the controller sends broadcasts; without it the
        // same tap opens PlayerActivity, as the next test shows.
        playerRunning()
        // Registered before the taps so that none of the three broadcasts is missed; Phone.tap
        // idles the main thread long enough for delivery.
        val sent = listen("controller_play_pause", "next_play", "prev_play")
        // Read before tapping: one play/pause tap is expected to flip it, and the next and
        // previous taps are expected to leave it as they find it.
        val paused = PostSingleton.instance.isPause
        Phone.tap(main.findViewById(R.id.controller))
        Phone.tap(main.findViewById(R.id.next_controller))
        Phone.tap(main.findViewById(R.id.prev_controller))
        // The order of the actions ties each button to its own action: controller, then next, then
        // previous.
        assertEquals(listOf("controller_play_pause", "next_play", "prev_play"), sent.map { it.action })
        assertEquals(!paused, PostSingleton.instance.isPause)
    }

    @Test
    fun miniPlayerBarOpensThePlayerWhenTheServiceIsStopped() {
        val main = launchHoldingATrack()
        Phone.tap(main.findViewById(R.id.controller))
        // Pops the latest start made for a result; if nothing was started it is null and the next
        // line fails.
        val opened = shadowOf(main).nextStartedActivityForResult
        assertEquals(PlayerActivity::class.java.name, opened.intent.component!!.className)
        // 1001 is the request code this screen uses for every start checked here: player, search,
        // categories, channels and notifications.
        assertEquals(1001, opened.requestCode)
    }

    // ---- X2 / X3 subscription ----

    @Test
    fun subscriptionDialogShowsTheBackendsOffersAndAChoiceStartsAnUnpaidPurchase() {
        val main = launchSynced()
        // ShadowLog keeps BillingClient's messages only once the tag is loggable. The purchase
        // attempt is detected through its "Billing service unavailable" line, because no billing
        // service exists under Robolectric.
        ShadowLog.setLoggable("BillingClient", Log.VERBOSE)
        // Calls the handler directly with the toolbar's own item rather than tapping through an
        // overflow menu.
        main.onOptionsItemSelected(menuItem(main, R.id.upgrade))
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // The same price text is stored as price_content by the config sync, so the dialog shows
        // the backend's value.
        assertTrue(text(dialog, R.id.membership_content1).contains("Nghe không quảng cáo: 49.000đ / tháng"))
        assertEquals("Giảm 20% cho gói 6 tháng", text(dialog, R.id.membership_semiyear_content))
        assertEquals("Giảm 40% cho gói 12 tháng", text(dialog, R.id.membership_year_content))
        assertEquals(
            listOf("Hội Viên Bạc: 30.000đ/tháng", "Hội Viên Vàng: 120.000đ/6 tháng", "Hội Viên Kim Cương: 180.000đ/năm"),
            listOf(R.id.membership_monthly, R.id.membership_semiyearly, R.id.membership_yearly).map { text(dialog, it) })
        // Counts matching log lines each time it is called; comparing against the count before the
        // tap ignores lines from earlier setups.
        val unavailable = { ShadowLog.getLogsForTag("BillingClient").count { it.msg == "Billing service unavailable on device." } }
        val before = unavailable()
        Phone.tap(dialog.findViewById(R.id.membership_monthly))
        Phone.waitUntil("the purchase's billing setup") { unavailable() > before }
        // After the choice the dialog closes, while ads stay on (default true) and no subscription
        // is recorded (default false), so nothing was bought.
        assertFalse(dialog.isShowing)
        assertTrue(ui.getBoolean("isShowAds", true))
        assertFalse(ui.getBoolean("isSubscription", false))
        assertNothingOpened(main)
    }

    @Test
    fun subscriptionDialogBackSnoozesItForThreeDays() {
        val main = launchSynced()
        main.onOptionsItemSelected(menuItem(main, R.id.upgrade))
        val dialog = ShadowDialog.getLatestDialog()
        // Taken before the tap so the stored time can be bounded on both sides.
        val before = System.currentTimeMillis()
        Phone.tap(viewWithText(dialog.window!!.decorView, "Để sau")!!)
        assertFalse(dialog.isShowing)
        // 3 × 24 × 60 × 60 × 1000 = 259,200,000 ms.
        val threeDays = 3L * 24 * 60 * 60 * 1000
        // sub_time must fall between before plus three days and now plus three days, which allows
        // for the time the tap itself took.
        assertTrue(ui.getLong("sub_time", 0) in before + threeDays..System.currentTimeMillis() + threeDays)
    }

    @Test
    fun upgradeWithASubscriptionOpensTheStoresSubscriptionPage() {
        val main = launchSynced()
        // commit writes at once, so the next menu call already sees the subscription.
        ui.edit().putBoolean("isSubscription", true).putString("productId", "membership_semiyearly").commit()
        main.onOptionsItemSelected(menuItem(main, R.id.upgrade))
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        // The sku is the stored productId and the package is the app's own.
        assertEquals("https://play.google.com/store/account/subscriptions?sku=membership_semiyearly&package=com.veldelix", opened.dataString)
        // With a subscription, no dialog appears at all.
        assertNull(ShadowDialog.getLatestDialog())
    }

    // ---- X4 search with suggestions ----

    @Test
    fun typingShowsSuggestionsUnderTheSearchView() {
        val main = launchSynced()
        val search = searchView(main)
        // Passing false only types the text; suggestions come over the network.
        search.setQuery("Chiếc Hộp", false)
        // The adapter may still be null, which counts as 0, until the first answer arrives.
        Phone.waitUntil("the suggestions") { (search.suggestionsAdapter?.count ?: 0) > 0 }
        val shown = (0 until search.suggestionsAdapter.count).map {
            // Each row is built fresh with a null convertView and read through its query TextView.
            search.suggestionsAdapter.getView(it, null, search as ViewGroup).findViewById<TextView>(R.id.query).text.toString()
        }
        // The backend's first two suggestions are checked in order; the remaining ones need only
        // share the typed prefix.
        assertEquals(listOf("Chiếc Hộp Vô Tận", "Chiếc Hộp Bí Ẩn"), shown.take(2))
        assertTrue(shown.all { it.startsWith("Chiếc Hộp") })
    }

    @Test
    fun typingWhileSuggestionsCannotBeReachedLeavesTheAppRunning() {
        val main = launchSynced()
        val crashes = mutableListOf<Throwable>()
        val proxies = ProxySelector.getDefault()
        // Catches an uncaught exception from any thread, including a network or background thread,
        // so a crash shows up as a failed assertion.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        // Every connection goes through a proxy that refuses it, as with no network.
        ProxySelector.setDefault(ProxySelector.of(InetSocketAddress("127.0.0.1", 1)))
        try {
            searchView(main).setQuery("Chiếc Hộp", false)
            // Gives the failing request time to fail and report back on the main thread.
            Phone.idle(2000)
            assertEquals(emptyList<Throwable>(), crashes)
        } finally {
            // Restored in finally so that later tests in the same JVM reach the network again and
            // have no handler left over.
            ProxySelector.setDefault(proxies)
            Thread.setDefaultUncaughtExceptionHandler(null)
        }
    }

    @Test
    fun submittingOrPickingASuggestionOpensTheSearchScreen() {
        val main = launchSynced()
        val search = searchView(main)
        // Passing true submits the query, which must open the search screen at once.
        search.setQuery("ven sông", true)
        assertSearchOpened(main, "ven sông")
        search.setQuery("Chiếc Hộp", false)
        Phone.waitUntil("the suggestions") { (search.suggestionsAdapter?.count ?: 0) > 0 }
        // Column 1 of row 1 is read from the cursor rather than assumed, so the check follows
        // whatever the backend suggests.
        val picked = (search.suggestionsAdapter.getItem(1) as android.database.Cursor).getString(1)
        val box = search.findViewById<SearchView.SearchAutoComplete>(androidx.appcompat.R.id.search_src_text)
        // Invokes the field's item click listener for position 1 as a tap on that row would; the
        // parent and view arguments are not used here, so null is passed.
        box.onItemClickListener.onItemClick(null, null, 1, 0)
        Phone.idle(100)
        assertSearchOpened(main, picked)
    }

    // ---- M1 tabs ----

    @Test
    fun tabsFollowTheBottomNavigationAndThePager() {
        val main = launchSynced()
        val navigation = main.findViewById<BottomNavigationView>(R.id.navigation)
        val pager = main.findViewById<ViewPager>(R.id.viewpager)
        // Index i of this list is the tab expected for pager page i.
        val tabs = listOf(R.id.navigation_home, R.id.navigation_user, R.id.navigation_category, R.id.navigation_channel)
        // The order 1, 2, 3, 0 reaches each tab from a different one and ends on home.
        for (page in listOf(1, 2, 3, 0)) {
            navigation.selectedItemId = tabs[page]
            Phone.idle(100)
            assertEquals(page, pager.currentItem)
            assertEquals(tabs[page], navigation.selectedItemId)
        }
        // The other direction: moving the pager must move the bottom navigation's selection.
        for (page in listOf(2, 1, 3, 0)) {
            pager.currentItem = page
            Phone.idle(100)
            assertEquals(tabs[page], navigation.selectedItemId)
        }
    }

    // ---- M2 / CF1 categories ----

    @Test
    fun drawerCategoriesOpenTheCategoryScreenWithTheirTitleAndId() {
        val main = launchSynced()
        openDrawer(main)
        val rows = drawerPanel(main).findViewById<RecyclerView>(R.id.grid_view_categories)
        // 41 rows while unlocked is false. Row positions do not match category ids: for example,
        // row 38 opens id 41 and row 40 opens id 46.
        assertEquals(41, rows.adapter!!.itemCount)
        assertCategoryOpened(main, rows, 0, "Truyện Ngôn Tình", 1)
        assertCategoryOpened(main, rows, 38, "Tâm Lý - XH", 41)
        assertCategoryOpened(main, rows, 40, "Tiểu Thuyết Kinh Điển", 46)
        ui.edit().putBoolean("unlocked", true).commit()
        // After unlocked is set and the adapter is told to refresh, three more rows (positions 41
        // to 43) appear without a relaunch.
        rows.adapter!!.notifyDataSetChanged()
        assertEquals(44, rows.adapter!!.itemCount)
        assertCategoryOpened(main, rows, 41, "Kinh Tế", 40)
        assertCategoryOpened(main, rows, 43, "Truyện Phật Giáo", 43)
    }

    @Test
    fun categoryTabOpensTheCategoryScreen() {
        val main = launchSynced()
        main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_category
        Phone.idle(200)
        // Picks the category fragment by type among those the fragment manager holds; first throws
        // if it is not there.
        val grid = main.supportFragmentManager.fragments.first { it is com.veldelix.fragments.CategoryFragment }
            .requireView().findViewById<RecyclerView>(R.id.grid_view_categories)
        assertCategoryOpened(main, grid, 3, "Truyện Ma - Kinh Dị", 4)
        assertCategoryOpened(main, grid, 39, "Văn Học", 44)
    }

    // ---- CH1 channels ----

    /** Taps the channel tab and returns its view. */
    private fun openChannelTab(main: MainActivity): View {
        main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_channel
        // No idle runs between selecting the tab and looking up its fragment, so the fragment must
        // be added when the selection is made.
        return main.supportFragmentManager.fragments.first { it is com.veldelix.fragments.ChannelFragment }.requireView()
    }

    @Test
    fun channelTabListsTheBackendsChannelsAndOpensOne() {
        val main = launchSynced()
        val grid = openChannelTab(main).findViewById<RecyclerView>(R.id.channel_recycler)
        // Rows exist only after the channel list has arrived and been laid out.
        Phone.waitUntil("the channels") { grid.childCount > 0 }
        val first = grid.getChildAt(0)
        assertEquals("Kênh Truyện Đêm Khuya", first.findViewById<TextView>(R.id.channel_tile_id).text.toString())
        // The tile is tapped as a whole row, and the started intent carries its name.
        Phone.tap(first)
        val opened = shadowOf(main).nextStartedActivityForResult
        assertEquals(DetailsChannelActivity::class.java.name, opened.intent.component!!.className)
        assertEquals("Kênh Truyện Đêm Khuya", opened.intent.getStringExtra("channel_name"))
    }

    @Test
    fun channelTabSurvivesTurningThePhoneWhileItsListLoads() {
        val main = launchSynced()
        // Held from the tab's first view; after recreate this is the view of the tab left behind.
        val loader = openChannelTab(main).findViewById<View>(R.id.bottom_loader)
        // The list's answer reaches the tab that the turn left behind.
        main.recreate()
        // The loader hiding on the old view shows that the answer was delivered to the tab created
        // before the turn.
        Phone.waitUntil("the channels' answer") { loader.visibility == View.GONE }
        // No assertion follows; the test fails only if handling the late answer throws during this
        // idle.
        Phone.idle(200)
    }

    // ---- M3 sleep timer ----

    @Test
    fun sleepTimerFromTheDrawerStartsThePlayersTimer() {
        val main = launchSynced()
        playerRunning()
        // Both actions are recorded so that single() also fails if a stop is sent alongside the
        // start.
        val sent = listen("start_timer", "stop_timer")
        drawerItem(main, "Hẹn giờ tắt")
        var dialog = ShadowDialog.getLatestDialog()
        Phone.tap(dialog.findViewById<RadioButton>(R.id.thirty))
        Phone.tap(dialog.findViewById<Button>(R.id.submit_timer))
        assertEquals("start_timer", sent.single().action)
        assertEquals(30, sent.single().getIntExtra("timer", 0))
        // The chosen option is stored as its string resource, which is what the dialog reads back
        // on the next open.
        assertEquals(main.getString(R.string.thirty), main.getSharedPreferences("timer_pref", 0).getString("timer_set", null))
        drawerItem(main, "Hẹn giờ tắt")
        dialog = ShadowDialog.getLatestDialog()
        // Reopening the dialog restores the stored choice.
        assertTrue(dialog.findViewById<RadioButton>(R.id.thirty).isChecked)
    }

    @Test
    fun sleepTimerTakesTypedMinutesAndStopsWithoutAPlayer() {
        val main = launchSynced()
        playerRunning()
        val sent = listen("start_timer", "stop_timer")
        drawerItem(main, "Hẹn giờ tắt")
        var dialog = ShadowDialog.getLatestDialog()
        // The typed value takes the place of the radio options; the field is focused first, as
        // typing would do.
        dialog.findViewById<EditText>(R.id.edit_timer).apply { requestFocus(); setText("45") }
        Phone.tap(dialog.findViewById<Button>(R.id.submit_timer))
        assertEquals(45, sent.last().getIntExtra("timer", 0))
        // Typed minutes are stored with a trailing apostrophe, so 45 becomes "45'".
        assertEquals("45'", main.getSharedPreferences("timer_pref", 0).getString("timer_set", null))
        drawerItem(main, "Hẹn giờ tắt")
        assertEquals("45'", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.timer_set).text.toString())
        // With no running services listed, submitting any choice sends stop_timer and clears the
        // stored setting instead of starting a timer.
        playerStopped()
        drawerItem(main, "Hẹn giờ tắt")
        dialog = ShadowDialog.getLatestDialog()
        Phone.tap(dialog.findViewById<RadioButton>(R.id.sixty))
        Phone.tap(dialog.findViewById<Button>(R.id.submit_timer))
        assertEquals("stop_timer", sent.last().action)
        assertFalse(main.getSharedPreferences("timer_pref", 0).contains("timer_set"))
    }

    // ---- M4-M8 drawer links ----

    @Test
    fun drawerOpensNotifications() {
        val main = launchSynced()
        drawerItem(main, "Thông báo")
        val opened = shadowOf(main).nextStartedActivityForResult
        assertEquals(NotificationActivity::class.java.name, opened.intent.component!!.className)
        assertEquals(1001, opened.requestCode)
    }

    @Test
    fun supportMailGoesToTheSupportAddressFromTheDrawerAndTheSubscriptionDialog() {
        val main = launchSynced()
        drawerItem(main, "Liên hệ")
        // The drawer's contact item and the subscription dialog's help button must build the same
        // mail.
        assertSupportMail(main)
        main.onOptionsItemSelected(menuItem(main, R.id.upgrade))
        Phone.tap(viewWithText(ShadowDialog.getLatestDialog().window!!.decorView, "Hỗ trợ")!!)
        assertSupportMail(main)
    }

    @Test
    fun drawerOpensThePrivacyPolicy() {
        val main = launchSynced()
        drawerItem(main, "Chính sách bảo mật")
        // Starts whatever activity main asked for last, and fails if that is not a PolicyActivity.
        val policy = Phone.next<PolicyActivity>(main)
        assertEquals(policy.getString(R.string.policy_title), policy.supportActionBar!!.title)
    }

    @Test
    fun updateOpensTheStoreOrSaysOffline() {
        val main = launchSynced()
        drawerItem(main, "Cập nhật ứng dụng")
        // The store page is opened through a market: URI carrying the app's package.
        assertEquals(Uri.parse("market://details?id=com.veldelix"), shadowOf(main).nextStartedActivity.data)
        // Capabilities without any transport leave the device with no usable network.
        Phone.offline()
        drawerItem(main, "Cập nhật ứng dụng")
        // Offline, the second tap starts nothing but the permission request made at creation, and
        // shows a toast instead.
        assertNothingOpened(main)
        assertEquals("Không Có Kết Nối Mạng!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun drawerShowsTheRateTheAppDialog() {
        val main = launchSynced()
        drawerItem(main, "Đánh giá ứng dụng")
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        // The title is read from the shadow because the dialog's title view is not searched here.
        assertEquals("Đánh giá ứng dụng", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
    }

    // ---- M9 back ----

    @Test
    fun firstBackWarnsAndAsksForARatingUntilRated() {
        val main = launchSynced()
        main.onBackPressed()
        assertEquals("Bấm thêm 1 lần nữa để thoát ứng dụng", ShadowToast.getTextOfLatestToast())
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        // The first back only warns; the activity keeps running.
        assertFalse(main.isFinishing)
        // Once rated, the rating dialog stores this; a later start asks no more.
        ui.edit().putBoolean("show_rate_dialog_again", false).commit()
        // Clears recorded alert dialogs, so any alert found later must come from the new launch.
        ShadowAlertDialog.reset()
        val later = launchSynced()
        later.onBackPressed()
        // Two toasts in all, one per launch's first back, so the warning still appears after
        // rating.
        assertEquals(2, ShadowToast.shownToastCount())
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    // ---- M10 / M11, config sync and home cache ----

    @Test
    fun backendConfigWithANewAppShowsThePromotedAppDialog() {
        // This server answers only update_app_requests, with the settings' newApp changed to "1";
        // every other endpoint gets a 404.
        val main = launchAgainst(backend("update_app_requests" to settings("newApp" to "1")))
        // Dialogs are told apart by their views: only the promoted-app dialog has an app_name
        // view.
        Phone.waitUntil("the promoted app") { ShadowDialog.getShownDialogs().any { it.findViewById<View>(R.id.app_name) != null } }
        val dialog = ShadowDialog.getShownDialogs().first { it.findViewById<View>(R.id.app_name) != null }
        assertEquals("Sách Nói Mẫu", text(dialog, R.id.app_name))
        assertFalse(shadowOf(dialog).isCancelable)
        Phone.waitUntil("the app's logo") { dialog.findViewById<ImageView>(R.id.app_logo).drawable != null }
        // The logo download must not write the user's profile image into the thumbnails directory.
        assertFalse(File(main.getDir("audiobooks_thumbnails", Context.MODE_PRIVATE), "profile_user_image.jpg").exists())
        Phone.tap(dialog.findViewById(R.id.installButton))
        // The install button opens the promoted app's store page and then closes the dialog.
        assertEquals(Uri.parse("market://details?id=com.example.sachnoi"), shadowOf(main).nextStartedActivity.data)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun backendConfigWithANewerVersionForcesTheUpdate() {
        // versionCode is set to 48, which the test name treats as newer than the installed app, so
        // an update dialog is expected.
        launchAgainst(backend("update_app_requests" to settings("versionCode" to "48")))
        Phone.waitUntil("the update dialog") { ShadowDialog.getShownDialogs().any { it.findViewById<View>(R.id.update_submit) != null } }
        val dialog = ShadowDialog.getShownDialogs().first { it.findViewById<View>(R.id.update_submit) != null }
        assertTrue(dialog.isShowing)
        // Not cancelable, so the dialog cannot be dismissed by back or an outside touch.
        assertFalse(shadowOf(dialog).isCancelable)
        assertNotNull(dialog.findViewById(R.id.update_cancel))
    }

    @Test
    fun configSyncStoresTheBackendsKeys() {
        launchSynced()
        // The default true proves that false was actually written, not merely left unset.
        assertEquals(false, ui.getBoolean("unlocked", true))
        assertEquals("Nghe không quảng cáo: 49.000đ / tháng", ui.getString("price_content", null))
        assertEquals("sach noi audio", ui.getString("youtube_query", null))
        assertEquals(600L, ui.getLong("time_loop_ad", 0))
        assertEquals(10L, ui.getLong("step_time", 0))
        assertEquals(1, ui.getInt("mopub_params", 0))
        assertEquals(1, ui.getInt("is_show_banner", 0))
        // The default -1 tells a stored 0 apart from a missing key.
        assertEquals(0, ui.getInt("ad_banner_2", -1))
        assertEquals("ca-app-pub-3940256099942544/2247696110", ui.getString("ad_native_code1", null))
        // A plain sync opens no dialogs: no promoted app and no update.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty())
    }

    @Test
    fun homeCacheRewritesConfigTxtOnlyFor113Posts() {
        // Marks the launch as a later one and starts config.txt as "[]" so that any rewrite can be
        // seen.
        Phone.app.getSharedPreferences("first_launch", 0).edit().putBoolean("first", false).commit()
        Phone.app.openFileOutput("config.txt", 0).use { it.write("[]".toByteArray()) }
        launchSynced()
        // The default backend's home answer has 113 posts, the first with ID "101".
        Phone.waitUntil("the home cache") { JSONArray(configTxt()).length() == 113 }
        assertEquals("101", JSONArray(configTxt()).getJSONObject(0).getString("ID"))

        val home = JSONArray(configTxt())
        // Dropping the last post leaves 112, served through a second backend on the next launch.
        home.remove(112)
        Phone.app.openFileOutput("config.txt", 0).use { it.write("[]".toByteArray()) }
        launchAgainst(backend("update_app_requests" to settings(), "get_home_posts" to home.toString()))
        Phone.idle(1500)
        // A 112-post answer leaves config.txt as the "[]" written just before the launch.
        assertEquals("[]", configTxt())
    }

    // ---- helpers ----

    private fun launchSynced(): MainActivity {
        // The network and backend are set before launching, so the start-up sync can reach them.
        Phone.online()
        val main = Phone.launch()
        // The default 1 keeps the wait going until the sync has stored config 2.
        Phone.waitUntil("the config sync") { ui.getInt("config", 1) == 2 }
        return main
    }

    /** A later launch with a track the player saved (as AbPlayerService.saveAudioTrackPref writes it). */
    private fun launchHoldingATrack(): MainActivity {
        // first=false makes this a later launch, which reads the saved track.
        Phone.app.getSharedPreferences("first_launch", 0).edit().putBoolean("first", false).commit()
        Phone.app.getSharedPreferences("audio_track", 0).edit().putInt("status", 0).putInt("post_id", 104)
            .putString("title", "Ngôi Nhà Ven Sông").putString("author_name", "Tác Giả").putInt("number_of_chapter", 5).commit()
        return launchSynced()
    }

    /** Launches with Remote Config's domain replaced by [domain], as if Remote Config had named another backend. */
    private fun launchAgainst(domain: String): MainActivity {
        Phone.online()
        val splash = Phone.start<Activity>(Phone.app.packageManager.getLaunchIntentForPackage(Phone.app.packageName)!!)
        // peek leaves the intent in place so that Phone.next can still start it.
        Phone.waitUntil("the splash") { shadowOf(splash).peekNextStartedActivity()?.component?.className == MainActivity::class.java.name }
        // Written after the splash hands over and before MainActivity starts, so only the main
        // screen's requests use the new domain.
        ui.edit().putString("domain", domain).commit()
        return Phone.next(splash)
    }

    /** The stub's settings (stubs/backend/data/settings.tsv) as update_app_requests sends them, with [changes]. */
    private fun settings(vararg changes: Pair<String, String>): String {
        val json = JSONObject()
        // drop(1) skips the header line; each remaining line is split on tabs into key and value,
        // and the notice row is left out.
        File("stubs/backend/data/settings.tsv").readLines().drop(1).map { it.split("\t") }
            .filter { it[0] != "notice" }.forEach { json.put(it[0], it[1]) }
        // put replaces existing keys, so each change overrides the file's value.
        changes.forEach { json.put(it.first, it.second) }
        return json.toString()
    }

    /** A second HTTPS backend under the stub's certificate and host name, answering the given endpoints. */
    private fun backend(vararg answers: Pair<String, String>): String {
        val store = KeyStore.getInstance("JKS")
        // The keystore holds the certificate and key the server presents; no trust managers are
        // needed on the server side.
        FileInputStream("target/stub.jks").use { store.load(it, "changeit".toCharArray()) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(store, "changeit".toCharArray())
        val ssl = SSLContext.getInstance("TLS")
        ssl.init(keys.keyManagers, null, null)
        // Port 0 lets the system pick a free port, which is read back below.
        val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.httpsConfigurator = HttpsConfigurator(ssl)
        server.createContext("/") { exchange ->
            val name = exchange.requestURI.path.substringAfterLast('/').removeSuffix(".php")
            val body = answers.toMap()[name]?.toByteArray()
            exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
            // A missing answer gets 404 with length -1, which means no body; an answer gets 200
            // with its exact byte count.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.use { out -> out.write(it) } }
            exchange.close()
        }
        server.start()
        // The host name goes with the certificate; the port is the one the system picked.
        return "api.example:${server.address.port}"
    }

    /**
     * Reads only the first line; the tests compare the file as a single line of JSON.
     */
    private fun configTxt() = Phone.app.openFileInput("config.txt").bufferedReader().readLine()

    private fun playerRunning() {
        val info = ActivityManager.RunningServiceInfo()
        info.service = ComponentName(Phone.app, AbPlayerService::class.java)
        // Replaces the shadow's running services with just AbPlayerService, which is what the app
        // checks for.
        shadowOf(Phone.app.getSystemService(ActivityManager::class.java)).setServices(listOf(info))
    }

    /**
     * An empty list means no player service is running.
     */
    private fun playerStopped() = shadowOf(Phone.app.getSystemService(ActivityManager::class.java)).setServices(listOf())

    /** The player's local broadcasts of [actions], as AbPlayerService receives them. */
    private fun listen(vararg actions: String): List<Intent> {
        val got = mutableListOf<Intent>()
        val filter = IntentFilter()
        actions.forEach { filter.addAction(it) }
        // The receiver stays registered and keeps appending, so the returned list grows as
        // broadcasts arrive after this call.
        LocalBroadcastManager.getInstance(Phone.app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                got.add(intent)
            }
        }, filter)
        return got
    }

    private fun menuItem(main: MainActivity, id: Int) = main.findViewById<Toolbar>(R.id.toolbar).menu.findItem(id)

    /**
     * The search item's action view is the SearchView itself.
     */
    private fun searchView(main: MainActivity) = menuItem(main, R.id.search).actionView as SearchView

    private fun assertSearchOpened(main: MainActivity, query: String) {
        val opened = shadowOf(main).nextStartedActivityForResult
        assertEquals(SearchActivity::class.java.name, opened.intent.component!!.className)
        assertEquals(query, opened.intent.getStringExtra("query"))
        assertEquals(query, opened.intent.getStringExtra("title"))
        // Searches started from the main screen carry type "0", with the query also used as the
        // title.
        assertEquals("0", opened.intent.getStringExtra("type"))
        assertEquals(1001, opened.requestCode)
    }

    private fun assertCategoryOpened(main: MainActivity, rows: RecyclerView, row: Int, title: String, id: Int) {
        // Scrolling and idling lay the row out; until then findViewHolderForAdapterPosition
        // returns null and the tap below fails.
        rows.scrollToPosition(row)
        Phone.idle(100)
        Phone.tap(rows.findViewHolderForAdapterPosition(row)!!.itemView)
        val opened = shadowOf(main).nextStartedActivityForResult
        assertEquals(CategoryActivity::class.java.name, opened.intent.component!!.className)
        assertEquals(title, opened.intent.getStringExtra("title"))
        assertEquals(id, opened.intent.getIntExtra("category", -1))
        assertEquals(1001, opened.requestCode)
    }

    private fun assertSupportMail(main: MainActivity) {
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the real ACTION_SENDTO intent in EXTRA_INTENT.
        val mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto", mail.data!!.scheme)
        // The part after mailto: must be exactly the support address.
        assertEquals("support@mail.example", mail.data!!.schemeSpecificPart)
        assertEquals(main.getString(R.string.email_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT))
    }

    private fun openDrawer(main: MainActivity) {
        val toolbar = main.findViewById<Toolbar>(R.id.toolbar)
        // The drawer toggle is the first ImageButton among the toolbar's children.
        Phone.tap((0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton })
        val drawer = main.findViewById<DrawerLayout>(R.id.drawer_layout)
        // Drawing a frame on each poll lets the drawer slide; without frames it would never finish
        // opening.
        Phone.waitUntil("the drawer to open") { Phone.frame(main); drawer.isDrawerOpen(GravityCompat.START) }
    }

    /** Nothing was started but the notification permission request of onCreate. */
    private fun assertNothingOpened(main: MainActivity) {
        // Pops started intents until none are left, so every start is counted, not only the
        // latest.
        val started = generateSequence { shadowOf(main).nextStartedActivity }.toList()
        assertEquals(listOf(PackageManager.ACTION_REQUEST_PERMISSIONS), started.map { it.action })
    }

    private fun drawerItem(main: MainActivity, label: String) {
        openDrawer(main)
        Phone.tap(viewWithText(drawerPanel(main), label)!!)
    }

    /**
     * Child 1 of the DrawerLayout is the panel the drawer items and the category grid are found
     * in.
     */
    private fun drawerPanel(main: MainActivity) = main.findViewById<DrawerLayout>(R.id.drawer_layout).getChildAt(1)

    /**
     * Depth-first search that returns the first TextView whose whole text equals the label, or
     * null if none does.
     */
    private fun viewWithText(view: View, label: String): View? = when {
        view is TextView && view.text.toString() == label -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { viewWithText(view.getChildAt(it), label) }
        else -> null
    }

    /**
     * Throws if the dialog has no view with that id.
     */
    private fun text(dialog: Dialog, id: Int) = dialog.findViewById<TextView>(id).text.toString()
}
