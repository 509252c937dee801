/*
 * Hosts the app's main screen: four fragment pages in a view pager tied to a bottom navigation
 * bar, a side drawer with a category list, a search box with suggestions, and a mini player bar
 * for the current audio track. Player state lives in PostSingleton. The activity and the player
 * side talk through local broadcasts: this class sends play, pause, next, previous and timer
 * actions, and receives suggestion lists, notification play and pause changes, and a service stop.
 * At startup it asks a server for configuration, which is kept in the "user_infor" preferences.
 * Later startups read those stored values for subscription labels, request keys and update
 * prompts.
 */
package com.veldelix

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.app.Dialog
import android.app.SearchManager
import android.app.SearchableInfo
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Resources
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.View.OnFocusChangeListener
import android.view.Window
import android.widget.Button
import android.widget.CompoundButton.OnCheckedChangeListener
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.NonNull
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.android.volley.Response
import com.veldelix.utils.RequestQueueSingleton
import com.veldelix.fragments.CategoryFragment
import com.veldelix.fragments.ChannelFragment
import com.veldelix.fragments.HomeFragment
import com.veldelix.fragments.UserFragment
import com.veldelix.googlepay.BillingManager
import com.veldelix.service.AbPlayerService
import com.veldelix.service.DownloadService
import com.veldelix.stringrequest.GetHomePostsRequest
import com.veldelix.stringrequest.UpdateApplicationRequest
import com.veldelix.utils.CategoryRecyclerAdapter
import com.veldelix.utils.DownloadImage
import com.veldelix.utils.GetSuggestions
import com.veldelix.utils.GridSpacingItemDecoration
import com.veldelix.utils.PolicyActivity
import com.veldelix.utils.PostSingleton
import com.veldelix.utils.SearchSuggestionsAdapter
import com.veldelix.utils.ViewPagerAdapter
import com.veldelix.utils.isInternetAvailable
import com.veldelix.utils.writeToFile
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import com.zaldaro.materialrating.RatingDialog
import com.wang.avi.AVLoadingIndicatorView

import org.json.JSONArray
import org.json.JSONObject

import kotlin.system.exitProcess

/**
 * All state sits in this one activity instance. The pages are reached through the three data
 * interfaces set in setupViewPager, and searchView only exists once onCreateOptionsMenu has run.
 */
class MainActivity : AppCompatActivity() {
    companion object {
        private var isControllerSeekBar : Boolean = false
    }

    private lateinit var searchView: SearchView
    private lateinit var viewPager: ViewPager
    /**
     * Mirrors the timer dialog's switch. It stays set between dialog openings and is read when the
     * timer is submitted.
     */
    private var isSwitchChecked : Boolean = false
    /**
     * The bottom navigation item last checked by a page change. It is null until the first page
     * change, which then unchecks item 0 instead.
     */
    private var prevMenuItem: MenuItem? = null
    /**
     * True for 2000 ms after a first back press. A second press in that window closes the app.
     */
    private var doubleBackToExitPressedOnce = false
    /**
     * Points at the home page fragment set up by setupViewPager. It is notified after a successful
     * result for request code 1004.
     */
    private lateinit var dataFromActivityToHomeFragment : DataFromActivityToFragment
    /**
     * Points at the channel page fragment. It is notified only the first time the channel tab is
     * chosen.
     */
    private lateinit var dataFromActivityToChannelFragment : DataFromActivityToChannelFragment
    /**
     * Points at the category page fragment. It is notified with this activity as context the first
     * time the category tab is chosen.
     */
    private lateinit var dataFromActivityToCategoryFragment : DataFromActivityToCategoryFragment
    /**
     * Receives the extras of a successful request-code-102 result. The code shown never assigns
     * it, so it stays null.
     */
    private var loginFbListener : LoginFbListener? = null
    private lateinit var titlePost : TextView
    private lateinit var authorPost : TextView
    /**
     * Holds the most recently built subscription dialog. onSubscriptionBack dismisses it, so
     * showSubDialog must have run first.
     */
    private lateinit var subscription : Dialog
    /**
     * Looked up lazily on the first tap of the home button, then reused.
     */
    private var mDrawerLayout: DrawerLayout? = null
    private lateinit var avLoadingIndicatorView: AVLoadingIndicatorView
    private lateinit var playControllerImageView : ImageView
    private var loopControllerImageView : ImageView? = null
    /**
     * The mini player bar. initFontScale assigns it and sizes it. It is hidden on a service stop
     * and shown again after some activity results.
     */
    private lateinit var controllerLayout : RelativeLayout
    private var oneLoop : Boolean = false
    /**
     * Guards the category fragment's one-time sendData call; the flag is never cleared while this
     * activity lives.
     */
    private var isloadAd : Boolean = false
    /**
     * Same one-time guard for the channel fragment's sendData.
     */
    private var isloadChannel : Boolean = false
    /**
     * Only notification posting is requested, and onCreate asks for it only on API 33 and above,
     * where that permission exists.
     */
    fun permissions() = arrayOf(Manifest.permission.POST_NOTIFICATIONS)

    //admob consent form
    private lateinit var consentInformation: ConsentInformation
    /**
     * Set each time the consent form loads and shown only while consent is still required.
     */
    private lateinit var consentForm: ConsentForm

    /**
     * The order inside matters. initFontScale needs the layout already set, setupViewPager must
     * run before any tab selection uses the data interfaces, and the receiver is registered before
     * any player broadcast can arrive.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Runs right after setContentView because it looks up the bottom bar view to resize it.
        initFontScale()

        //Menu list
        val gridView : RecyclerView = findViewById(R.id.grid_view_categories)
        val spacing: Int = 5
        val includeEdge: Boolean = true
        // A single-column grid, so the category list shows as a vertical list with spacing from
        // the item decoration.
        gridView.layoutManager = GridLayoutManager(applicationContext, 1)
        gridView.addItemDecoration(GridSpacingItemDecoration(1, spacing, includeEdge))
        // Each entry of the categories string array becomes one row in the drawer's list, in array
        // order.
        var categories = ArrayList(listOf(*resources.getStringArray(R.array.categories)))
        gridView.adapter = CategoryRecyclerAdapter(this, categories)

        //Menu user
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        viewPager = findViewById(R.id.viewpager)
        val navigation: BottomNavigationView = findViewById(R.id.navigation)
        // Navigation taps move the pager; the pager listener below then checks the matching menu
        // item.
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)
        setSupportActionBar(toolbar)
        val actionbarSettings = supportActionBar!!
        actionbarSettings.setDisplayHomeAsUpEnabled(true)
        actionbarSettings.setHomeAsUpIndicator(R.drawable.ic_baseline_menu_24)
        // Keeps the bottom navigation in step when the user swipes pages instead of tapping the
        // bar.
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                // Only one item is checked at a time. The previous one is cleared first; before
                // any page change has happened, item 0 is cleared because it is the starting page.
                if (prevMenuItem != null) {
                    prevMenuItem!!.isChecked = false
                } else {
                    navigation.menu.getItem(0).isChecked = false
                }
                Log.d("page", "onPageSelected: $position")
                // The page position is used directly as the menu index. This works only while the
                // page order in setupViewPager matches the menu item order, with home, user,
                // category and channel at 0 to 3.
                navigation.menu.getItem(position).isChecked = true
                prevMenuItem = navigation.menu.getItem(position)
            }
        })

        //Broadcast
        var filter = IntentFilter("suggestion_list")
        // The one receiver below handles every action in this filter. Actions it does not match
        // reach it and are ignored.
        filter.addAction("controller_play_pause_from_notify")
        filter.addAction("STOP_SERVICE")
        filter.addAction("on_back_from_notify_ytb")
        filter.addAction("status_loader")

        // Registered with the application context. It is unregistered both on the exiting back
        // press and in onDestroy.
        LocalBroadcastManager.getInstance(applicationContext).registerReceiver(broadcastReceiver, filter)

        //post title and author
        titlePost = findViewById(R.id.title_controller_layout)
        authorPost = findViewById(R.id.author_controller_layout)
        // When a track is already held, for example when the activity is recreated while audio
        // plays, the mini player is filled and shown at once.
        if (PostSingleton.getInstance()!!.audioTrack != null){
            titlePost.text = PostSingleton.getInstance()!!.audioTrack!!.title
            authorPost.text = PostSingleton.getInstance()!!.audioTrack!!.author
            val bottomLayout : RelativeLayout = findViewById(R.id.bottom_layout)
            bottomLayout.visibility = View.VISIBLE
        }
        // This finds the same view as the field set above; the local name shadows the field inside
        // onCreate.
        val viewPager = findViewById<ViewPager>(R.id.viewpager)
        // A limit of 4 keeps every one of the four pages alive, so switching tabs does not rebuild
        // fragments.
        viewPager.setOffscreenPageLimit(4)
        setupViewPager(viewPager)
        // These three calls each go to the network only if a connection exists.
        updateApplication()
        checkSubscription()
        loadHome()
        var time : Long = 0
        var numberOfSub : Int = 0
        // The auto-shown subscription offer needs all of these: isShowAds is true, the stored
        // sub_time has passed, and sub_count is below 1.
        val userInfor =getSharedPreferences("user_infor", Context.MODE_PRIVATE)

        numberOfSub = userInfor.getInt("sub_count", 0)
        var isShow = userInfor.getBoolean("isShowAds", true)
        if (isShow){
            time = userInfor.getLong("sub_time", 0)
            // With the defaults, a fresh install has time 0 and count 0, so the dialog shows on
            // first launch.
            if (time < System.currentTimeMillis() && numberOfSub < 1) {
                // The count is raised before the dialog shows. Once it reaches 1, this check never
                // passes again unless something resets sub_count.
                val editSubCount = userInfor.edit()
                editSubCount.putInt("sub_count", numberOfSub+1)
                editSubCount.apply()
                showSubDialog()
            }
        }
        settingAdmob()
        // Runtime notification permission exists only from TIRAMISU (API 33). Request code 1 is
        // not handled by any result callback shown here.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            val permissionArray = permissions()
            ActivityCompat.requestPermissions(this, permissionArray, 1)
        }
    }

    /**
     * Asks the consent library for the current consent state. The form is loaded only when the
     * library reports one is available; failures are ignored.
     */
    fun settingAdmob(){
        val params = ConsentRequestParameters
            .Builder()
            .setTagForUnderAgeOfConsent(false)
            .build()
        // Stored in the field because loadForm reads its consentStatus later.
        consentInformation = UserMessagingPlatform.getConsentInformation(this)
        consentInformation.requestConsentInfoUpdate(
            this@MainActivity,
            params,
            {
                //success
                if (consentInformation.isConsentFormAvailable) {
                    loadForm()
                }
            },
            {
                // Error
            })
    }

    /**
     * Loads the consent form and shows it only while consent status is REQUIRED. Load errors are
     * ignored.
     */
    fun loadForm() {
        UserMessagingPlatform.loadConsentForm(
            this@MainActivity,
            {
                consentForm = it
                if (consentInformation.consentStatus == ConsentInformation.ConsentStatus.REQUIRED) {
                    // On dismissal loadForm runs again. The form reappears only if the status is
                    // still REQUIRED, so each dismissal either ends the cycle or shows it again.
                    consentForm.show(
                        this@MainActivity,
                    ) {
                        consentInformation.consentStatus
                        // Handle dismissal by reloading form.
                        loadForm()
                    }
                }
            },
            {
                // Error
            })
    }

    /**
     * Asks the player side to skip ahead. The play button is swapped for the loading indicator,
     * and the shared pause flag is cleared because the next track is expected to play.
     */
    fun onNextAudio(view: View?) {
        val intent = Intent("next_play")
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
        playControllerImageView.visibility = View.GONE
        avLoadingIndicatorView.visibility = View.VISIBLE
        PostSingleton.getInstance()!!.isPause = false
    }

    /**
     * Works like onNextAudio, but sends "prev_play".
     */
    fun onPrevAudio(view: View?) {
        val intent = Intent("prev_play")
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
        playControllerImageView.visibility = View.GONE
        avLoadingIndicatorView.visibility = View.VISIBLE
        PostSingleton.getInstance()!!.isPause = false
    }

    /**
     * Sets up the search action view each time the options menu is created. searchView is first
     * assigned here, so code that touches it must run after the menu exists.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        searchView = menu.findItem(R.id.search).actionView as SearchView
        var searchManager: SearchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        var searchableInfo: SearchableInfo? = searchManager.getSearchableInfo(componentName)
        searchView.setSearchableInfo(searchableInfo)
        // Not iconified means the search field starts expanded instead of as a collapsed icon.
        searchView.setIconified(false)
        searchView.queryHint = resources.getString(R.string.query_hint)
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Submitting opens SearchActivity with the query as both title and query and type "0".
            // Request code 1001 makes the mini player refresh when that screen returns a result.
            override fun onQueryTextSubmit(query: String): Boolean {
                searchView.clearFocus()
                val intent = Intent(this@MainActivity, SearchActivity::class.java)
                intent.putExtra("title", query)
                intent.putExtra("query", query)
                intent.putExtra("type", "0")
                // Returning false lets the search view do its default submit handling after this.
                startActivityForResult(intent, 1001)

                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // Runs on every keystroke. The suggestion rows shown come from the
                // "suggestion_list" broadcast handled by broadcastReceiver.
                GetSuggestions(applicationContext, newText)
                return false
            }
        })

        searchView.setOnSuggestionListener(object : SearchView.OnSuggestionListener {
            override fun onSuggestionSelect(position: Int): Boolean {
                return false
            }

            // Takes the clicked row's query text and submits it with setQuery(item, true). That
            // call goes through onQueryTextSubmit and opens the search screen.
            override fun onSuggestionClick(position: Int): Boolean {
                val item: String = getSuggestion(position)
                searchView.setQuery(item, true)
                return true
            }
        })
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * The home button opens the drawer. "upgrade" either offers plans or opens the store's
     * subscription management for the saved product. Both paths still fall through to super.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                if ( mDrawerLayout == null ){
                    mDrawerLayout = findViewById(R.id.drawer_layout)
                }
                mDrawerLayout!!.openDrawer(Gravity.START)
                return true
            }
            R.id.upgrade -> {
                val userInfor =getSharedPreferences("user_infor", Context.MODE_PRIVATE)

                var isSubscription = userInfor.getBoolean("isSubscription", false)
                // An unsubscribed user gets the plan dialog. A subscribed user is sent to the
                // store page for the productId saved in preferences, with membership_yearly as the
                // default.
                if (!isSubscription) showSubDialog()
                else {
                    var productId = userInfor.getString("productId", "membership_yearly")
                    try {
                        // If no app can open the link, the exception is only printed and nothing
                        // else happens.
                        this@MainActivity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions?sku=$productId&package=" + packageName)))
                    } catch (e: ActivityNotFoundException) {
                        e.printStackTrace()
                    }
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Builds a new cancelable plan dialog each time it is called and stores it in subscription.
     * Each plan button starts a purchase through BillingManager with its product id, then closes
     * the dialog.
     */
    private fun showSubDialog(){
        val userInfor =getSharedPreferences("user_infor", Context.MODE_PRIVATE)

        subscription = Dialog(this, R.style.subDialogTheme)
        subscription.requestWindowFeature(Window.FEATURE_NO_TITLE)
        subscription.setContentView(R.layout.subscriptiondialogplay)
        subscription.setCancelable(true)
        subscription.show()
        val membershipContent : TextView = subscription.findViewById<TextView>(R.id.membership_content1)
        val semiyearContent : TextView = subscription.findViewById<TextView>(R.id.membership_semiyear_content)
        val yearContent : TextView = subscription.findViewById<TextView>(R.id.membership_year_content)
        val mnthlyBtn : Button = subscription.findViewById(R.id.membership_monthly)
        val smSubBtn : Button = subscription.findViewById(R.id.membership_semiyearly)
        val yearlyBtn : Button = subscription.findViewById(R.id.membership_yearly)
        // The three product ids passed here are also the preference keys whose values label the
        // buttons below.
        mnthlyBtn.setOnClickListener(View.OnClickListener {
            handleManagerAndUiReady("membership_monthly")
            subscription.dismiss()
        })
        smSubBtn.setOnClickListener(View.OnClickListener {
            handleManagerAndUiReady("membership_semiyearly")
            subscription.dismiss()
        })
        yearlyBtn.setOnClickListener(View.OnClickListener {
            handleManagerAndUiReady("membership_yearly")
            subscription.dismiss()
        })

        // Labels and offer texts come from preferences, with built-in defaults. price_content,
        // saleoff1 and saleoff2 are the values updateApplication stores from the server.
        val membership_monthly_label = userInfor.getString("membership_monthly", "Hội Viên Bạc: 30.000đ/tháng")
        val membership_semiyearly_label = userInfor.getString("membership_semiyearly", "Hội Viên Vàng: 120.000đ/6 tháng")
        val membership_year_label = userInfor.getString("membership_yearly", "Hội Viên Kim Cương: 180.000đ/năm")
        mnthlyBtn.text = membership_monthly_label
        smSubBtn.text = membership_semiyearly_label
        yearlyBtn.text = membership_year_label
        membershipContent.setText("❤️ Nghe truyện mọi lúc mọi nơi, không quảng cáo, nhanh hơn, mượt hơn chỉ với " + userInfor.getString("price_content", "10.000đ/tháng.") + "❤️")
        semiyearContent.setText(userInfor.getString("saleoff1", "SALE OFF 33% Chỉ còn 20.000đ/tháng."))
        yearContent.setText(userInfor.getString("saleoff2", "SALE OFF 50% Chỉ còn 15.000đ/tháng."))

    }

    /**
     * Puts the next automatic offer at least three days away by storing that time as sub_time,
     * then closes the current dialog.
     */
    fun onSubscriptionBack(view: View) {
        val userInfor =getSharedPreferences("user_infor", Context.MODE_PRIVATE)
        val editSubTime = userInfor.edit()
        // The product is 3 × 24 × 60 × 60 × 1000 = 259,200,000 ms. That is three days, and it
        // still fits in an Int before being added to the Long timestamp.
        val subTime = System.currentTimeMillis() + (3 * 24 * 60 * 60 * 1000);//3 ngay
        editSubTime.putLong("sub_time", subTime)
        editSubTime.apply()
        subscription.dismiss()
    }


    /**
     * Opens a mail chooser with a preset subject. ACTION_SENDTO with a mailto URI limits the
     * choices to mail apps.
     */
    fun onSupportClick(view: View) {
        val subject: String = resources.getString(R.string.email_subject)
        val intent = Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@mail.example", null))
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        startActivity(Intent.createChooser(intent, null))
    }

    /**
     * Reads the "query" column from the suggestion cursor. That column name must match the one
     * broadcastReceiver uses when it builds the cursor.
     */
    private fun getSuggestion(position: Int): String {
        val cursor = searchView.suggestionsAdapter.getItem(position) as Cursor
        return cursor.getString(cursor.getColumnIndex("query"))
    }

    private fun setupViewPager(viewPager: ViewPager) {
        val adapter = ViewPagerAdapter(supportFragmentManager)
        // After the phone turns, the manager brings back the pages it held and the pager shows
        // those, so they are the ones handed on below.
        val restored = supportFragmentManager.fragments
        val homeFragment = restored.filterIsInstance<HomeFragment>().firstOrNull() ?: HomeFragment()
        val userFragment = restored.filterIsInstance<UserFragment>().firstOrNull() ?: UserFragment()
        val categoryFragment = restored.filterIsInstance<CategoryFragment>().firstOrNull() ?: CategoryFragment()
        val channelFragment = restored.filterIsInstance<ChannelFragment>().firstOrNull() ?: ChannelFragment()
        // The order added is the page order: home 0, user 1, category 2, channel 3. The navigation
        // listener and onPageSelected both rely on it.
        adapter.addFragment(homeFragment)
        adapter.addFragment(userFragment)
        adapter.addFragment(categoryFragment)
        adapter.addFragment(channelFragment)
        viewPager.adapter = adapter
        // The same instances shown by the pager are kept behind the interfaces, so calls reach the
        // live pages. Each fragment type must implement its interface for these assignments to
        // compile.
        dataFromActivityToHomeFragment = homeFragment
        dataFromActivityToChannelFragment = channelFragment
        dataFromActivityToCategoryFragment = categoryFragment
    }

    /**
     * Handles the local broadcasts registered in onCreate. All work runs on the main thread, so
     * views can be changed directly.
     */
    private val broadcastReceiver : BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {

            if (intent.action == "suggestion_list") {
                var columns = arrayOf("_id", "query")
                var cursor: MatrixCursor = MatrixCursor(columns)
                val extras = intent.extras
                // Both the extras and the "list" string array are required; a broadcast without
                // them throws here.
                val list: Array<String> = extras!!.getStringArray("list")!!

                // Rows are taken from index 1 onward, and each row's _id is its list index. For
                // example, ["a","b","c"] gives the rows (1,"b") and (2,"c"); element 0 is never
                // shown.
                for (i in 1 until list.size) {
                    cursor.addRow(arrayOf(Integer.toString(i), list[i]))
                }

                try {
                    // Setting a new adapter replaces the old suggestions. If searchView is not set
                    // yet, the exception is caught and printed.
                    searchView.suggestionsAdapter = SearchSuggestionsAdapter(applicationContext, cursor)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            } else if (intent.action == "controller_play_pause_from_notify") {
                // The icon follows the shared pause flag. When paused it shows the play icon, and
                // when playing it shows the pause icon.
                val imageView = findViewById<ImageView>(R.id.controller)
                if (PostSingleton.getInstance()!!.isPause) {
                    imageView.setImageResource(R.drawable.ic_music_player_controller)
                } else {
                    imageView.setImageResource(R.drawable.ic_music_player_controller_pause)
                }
            } else if (intent.action == "STOP_SERVICE") {
                // A stopped service counts as paused. The bar is hidden until a later activity
                // result shows it again.
                PostSingleton.getInstance()!!.isPause = true
                val imageView = findViewById<ImageView>(R.id.controller)
                imageView.setImageResource(R.drawable.ic_music_player_controller)
                controllerLayout.visibility = View.GONE
            }
        }
    }

    /**
     * If the player service is not running, the tap opens the full player screen instead.
     * Otherwise it flips the shared pause flag, sets the matching icon, and broadcasts
     * "controller_play_pause".
     */
    fun onControllerPlayer(view: View?) {
        val imageView = findViewById<ImageView>(R.id.controller)
        val PLAYER_SERVICE = resources.getString(R.string.player_server)
        // The service is identified by a class name stored as a string resource, which
        // isPlayerServiceRunning compares exactly.
        if (!isPlayerServiceRunning(PLAYER_SERVICE)) onLauncherActivityFromControllerLayout(view)
        else {
            // The flag is updated before the broadcast is sent, so anything reading PostSingleton
            // afterwards sees the new state.
            if (PostSingleton.getInstance()!!.isPause) {
                imageView.setImageResource(R.drawable.ic_music_player_controller_pause)
                PostSingleton.getInstance()!!.isPause = false
                val intent = Intent("controller_play_pause")
                LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
            } else {
                imageView.setImageResource(R.drawable.ic_music_player_controller)
                PostSingleton.getInstance()!!.isPause = true
                val intent = Intent("controller_play_pause")
                LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
            }
        }
    }

    /**
     * Sends only the "prev_play" broadcast. Unlike onPrevAudio, it leaves the icons and pause flag
     * unchanged.
     */
    fun onPrevPlayer(view: View?) {
        val intent = Intent("prev_play")
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
    }

    /**
     * Sends only the "next_play" broadcast, with no change to icons or pause flag.
     */
    fun onNextPlayer(view: View?) {
        val intent = Intent("next_play")
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
    }

    /**
     * Opens the player with request code 1001, so returning with RESULT_OK refreshes the mini
     * player.
     */
    fun onLauncherActivityFromControllerLayout(view: View?) {
        val intent = Intent(this, PlayerActivity::class.java)
        startActivityForResult(intent, 1001)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Codes 1001 and 1004 refresh the mini-player only if a track is held; 1004 also
        // notifies the home fragment, with or without a track. Code 102 needs both a non-null
        // loginFbListener and non-null data, or it throws.
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK && PostSingleton.getInstance()!!.audioTrack != null) {
            titlePost.text = PostSingleton.getInstance()!!.audioTrack!!.title
            authorPost.text = PostSingleton.getInstance()!!.audioTrack!!.author
            val imageViewController : ImageView = findViewById(R.id.controller)
            controllerLayout.visibility = View.VISIBLE
            if (PostSingleton.getInstance()!!.isPause) imageViewController.setImageResource(R.drawable.ic_music_player_controller)
            else imageViewController.setImageResource(R.drawable.ic_music_player_controller_pause)
        } else if (requestCode == 1004 && resultCode == Activity.RESULT_OK && PostSingleton.getInstance()!!.audioTrack != null) {
            titlePost.text = PostSingleton.getInstance()!!.audioTrack!!.title
            authorPost.text = PostSingleton.getInstance()!!.audioTrack!!.author
            val imageViewController : ImageView = findViewById(R.id.controller)
            controllerLayout.visibility = View.VISIBLE
            if (PostSingleton.getInstance()!!.isPause) imageViewController.setImageResource(R.drawable.ic_music_player_controller)
            else imageViewController.setImageResource(R.drawable.ic_music_player_controller_pause)
        }else if (requestCode == 102 && resultCode == Activity.RESULT_OK) loginFbListener!!.onLoginFb(data!!.extras)
        if (requestCode == 1004 && resultCode == Activity.RESULT_OK) dataFromActivityToHomeFragment.sendData()
        }

    /**
     * A first press optionally offers the rating dialog, then starts a 2000 ms window. A second
     * press inside that window shuts everything down.
     */
    override fun onBackPressed() {
        if (!doubleBackToExitPressedOnce) {
            val userInfor = getSharedPreferences("user_infor", Context.MODE_PRIVATE)
            // The rating prompt shows on every first press until "show_rate_dialog_again" is set
            // to false in preferences.
            if (userInfor.getBoolean("show_rate_dialog_again", true)){
                RatingDialog.showRateAppDialogNormal(supportFragmentManager, this, "support@mail.example" )
            }
            doubleBackToExitPressedOnce = true
            Toast.makeText(this, "Bấm thêm 1 lần nữa để thoát ứng dụng", Toast.LENGTH_SHORT).show()
            // The flag is cleared 2000 ms later on the main looper. A second press after that
            // counts as a first press again.
            Handler(Looper.getMainLooper()).postDelayed({ doubleBackToExitPressedOnce = false }, 2000)
        } else {
            // exitProcess ends the process right after this, before onDestroy can run. That is why
            // the receiver is unregistered and the player service stopped here.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(
                broadcastReceiver
            );
            var service = Intent(this, AbPlayerService::class.java)
            stopService(service)
            super.onBackPressed()
            exitProcess(0)
        }
    }

    /**
     * The editor is created outside the listener and applied inside it, hence the lint
     * suppression.
     */
    @SuppressLint("CommitPrefEdits")
    private fun updateApplication() {
        // Offline startups skip the whole refresh and keep the previously stored values.
        if (isInternetAvailable(this)) {
            val userInfor = getSharedPreferences("user_infor", Context.MODE_PRIVATE)
            // Nothing written to this editor is saved until apply further down. If any key is
            // missing or any number fails to parse, the catch skips apply and none of the new
            // values are kept.
            val editUserInfor = userInfor.edit()

            val listener = Response.Listener<String> { response ->
                try {
                    val jsonObject = JSONObject(response)
                    // unlocked becomes true only if the server returns "1000" and the user is
                    // either signed or has time_unlocked. Any other case stores false.
                    if (jsonObject.getString("unlocked")=="1000" && (userInfor.getBoolean("signed", false) || userInfor.getBoolean("time_unlocked", false))) editUserInfor.putBoolean("unlocked", true)
                    else editUserInfor.putBoolean("unlocked", false)
                    editUserInfor.putString("price_content", jsonObject.getString("price_content"))
                    editUserInfor.putString("saleoff1", jsonObject.getString("saleoff1"))
                    editUserInfor.putString("saleoff2", jsonObject.getString("saleoff2"))

                    // Each numeric setting arrives as a JSON string and is converted with toInt or
                    // toLong. A non-numeric value throws NumberFormatException into the catch
                    // below.
                    editUserInfor.putInt("config", jsonObject.getString("config").toInt())
                    editUserInfor.putString("youtube_query", jsonObject.getString("youtube_query"))
                    editUserInfor.putLong("time_loop_ad", jsonObject.getString("ad_time").toLong())
                    editUserInfor.putLong("native_time_loop_ad", jsonObject.getString("native_ad_time").toLong())
                    editUserInfor.putLong("step_time", jsonObject.getString("step_time").toLong())

                    val fbParams = jsonObject.getString("fb_params").toInt()
                    editUserInfor.putInt("fb_params", fbParams)
                    val adParams = jsonObject.getString("admob_params").toInt()
                    editUserInfor.putInt("admob_params", adParams)
                    val irParams = jsonObject.getString("iron_params").toInt()
                    editUserInfor.putInt("iron_params", irParams)
                    val mpParams = jsonObject.getString("mopub_params").toInt()
                    editUserInfor.putInt("mopub_params", mpParams)

                    val fbNative = jsonObject.getString("fb_native").toInt()
                    editUserInfor.putInt("fb_native", fbNative)
                    val adNative = jsonObject.getString("ad_native").toInt()
                    editUserInfor.putInt("ad_native", adNative)
                    val irNative = jsonObject.getString("ir_native").toInt()
                    editUserInfor.putInt("ir_native", irNative)
                    val mpNative = jsonObject.getString("mp_native").toInt()
                    editUserInfor.putInt("mp_native", mpNative)

                    val showBanner = jsonObject.getString("is_show_banner").toInt()
                    editUserInfor.putInt("is_show_banner", showBanner)
                    val fbBanner1 = jsonObject.getString("fb_banner_1").toInt()
                    editUserInfor.putInt("fb_banner_1", fbBanner1)
                    val adBanner1 = jsonObject.getString("ad_banner_1").toInt()
                    editUserInfor.putInt("ad_banner_1", adBanner1)
                    val mpBanner1 = jsonObject.getString("mp_banner_1").toInt()
                    editUserInfor.putInt("mp_banner_1", mpBanner1)

                    val fbBanner2 = jsonObject.getString("fb_banner_2").toInt()
                    editUserInfor.putInt("fb_banner_2", fbBanner2)
                    val adBanner2 = jsonObject.getString("ad_banner_2").toInt()
                    editUserInfor.putInt("ad_banner_2", adBanner2)
                    val mpBanner2 = jsonObject.getString("mp_banner_2").toInt()
                    editUserInfor.putInt("mp_banner_2", mpBanner2)

                    editUserInfor.putString("ad_interstitial_code1", jsonObject.getString("ad_interstitial_code1"))

                    editUserInfor.putString("ad_banner_code1", jsonObject.getString("ad_banner_code1"))

                    editUserInfor.putString("ad_native_code1", jsonObject.getString("ad_native_code1"))

                    // Dialogs are handled only after the settings are applied, so a later parse
                    // failure in the dialog code does not undo them.
                    editUserInfor.apply()

                    // Read before the dialogs but compared only after the optional new-app dialog
                    // has been set up. Both dialogs can be open at once.
                    var currentVersion = jsonObject.getString("versionCode")
                    val isNewApp = jsonObject.getString("newApp") == "1"
                    // Shown only when the server sets newApp to "1". It advertises another app by
                    // its store id, with a logo loaded by DownloadImage.
                    if (isNewApp) {
                        val nameApp = jsonObject.getString("nameApp")
                        val linkApp = jsonObject.getString("linkApp")
                        val linkLogoApp = jsonObject.getString("linkLogoApp")
                        val dialog = Dialog(this, R.style.reviewDialogTheme)
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                        dialog.setContentView(R.layout.notice_dialog)
                        // Non-cancelable, so the user must pick one of the two buttons.
                        dialog.setCancelable(false)
                        dialog.show()
                        val appLogo = dialog.findViewById<ImageView>(R.id.app_logo)
                        val appName = dialog.findViewById<TextView>(R.id.app_name)
                        val cancel = dialog.findViewById<Button>(R.id.cancelButton)
                        val submit = dialog.findViewById<Button>(R.id.installButton)
                        appName.text = nameApp
                        DownloadImage(applicationContext, appLogo, linkLogoApp, 3)
                        cancel.setOnClickListener(View.OnClickListener {
                            dialog.dismiss()
                        })
                        submit.setOnClickListener {
                            dialog.dismiss()
                            try {
                                // The market: scheme opens the store app. If no app handles it,
                                // the same id is opened as a web page.
                                this@MainActivity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$linkApp")))
                            } catch (e: ActivityNotFoundException) {
                                this@MainActivity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$linkApp")))
                            }
                        }
                    }
                    // Both codes are parsed as Int. For example, a server value of "45" against a
                    // local 44 shows the update dialog, while equal or lower values show nothing.
                    if (currentVersion.toInt() > resources.getString(R.string.versionCode).toInt()) {
                        val versionDialog = Dialog(this, R.style.subDialogTheme)
                        versionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                        versionDialog.setContentView(R.layout.update_dialog)
                        // Either button ends the process after the dialog, so the app cannot keep
                        // running on an older version once this dialog appears.
                        versionDialog.setCancelable(false)
                        versionDialog.show()
                        val submitUpdateBtn = versionDialog.findViewById<Button>(R.id.update_submit)
                        val closeBtn = versionDialog.findViewById<Button>(R.id.update_cancel)
                        submitUpdateBtn.setOnClickListener {
                            versionDialog.dismiss()
                            val linkApp = packageName
                            try {
                                this@MainActivity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$linkApp")))
                            } catch (e: ActivityNotFoundException) {
                                this@MainActivity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$linkApp")))
                            }
                            exitProcess(0)
                        }
                        closeBtn.setOnClickListener {
                            versionDialog.dismiss()
                            exitProcess(0) } }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // These request fields use the unlocked flag from the previous run, because the
            // response above updates it only after this request returns.
            var userid: String = ""
            var keyUserName: String = ""
            // An unlocked user sends key "1000" with a fixed id. Any other user sends key "1" and
            // their stored id, or else their email, or else the same fixed id.
            if (userInfor.getBoolean("unlocked", false)) {
                keyUserName = "1000";
                userid = "Nghien_Truyen"
            } else if (userInfor.getBoolean("signed", false)) {
                if (userInfor.getString("id", "")!!.length > 0) {
                    keyUserName = "1"
                    userid = userInfor.getString("id", "")!!
                } else if (userInfor.getString("email", "")!!.length > 0) {
                    keyUserName = "1"
                    userid = userInfor.getString("email", "")!!
                } else {
                    keyUserName = "1"
                    userid = "Nghien_Truyen"
                }
            } else {
                keyUserName = "1"
                userid = "Nghien_Truyen"
            }

            // The host comes from the stored "domain" preference, with a built-in default when
            // none is saved.
            val url = "https://"+userInfor.getString("domain", "api.example")+"/vietnamese/android/bachtruyen_v4/update_app_requests.php"
            // Network errors are ignored, so a failed refresh leaves the stored settings as they
            // were.
            val responseErrorListener = Response.ErrorListener { error ->
            }

            val updateApplicationRequest : UpdateApplicationRequest = UpdateApplicationRequest( url, keyUserName, userid, listener, responseErrorListener)
            val requestQueue = RequestQueueSingleton.getInstance(applicationContext)
            requestQueue.add(updateApplicationRequest)

        }
    }

    /**
     * Returns true if any running service's class name equals the given name exactly.
     */
    private fun isPlayerServiceRunning(serviceClassName: String): Boolean {
        val activityManager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        for (runningServiceInfo in activityManager.getRunningServices(Int.MAX_VALUE)) if (serviceClassName == runningServiceInfo.service.className) return true
        return false
    }

    /**
     * Fetches the home posts and saves the raw response to a file only when it parses as a JSON
     * array of exactly 113 elements. Other lengths are dropped, and parse failures are only
     * logged.
     */
    private fun loadHome() {
        if (isInternetAvailable(applicationContext)) {
            val listener = Response.Listener<String> { response ->
                try {
                    val jsonArray = JSONArray(response)
                    if (jsonArray.length() == 113) writeToFile(response, applicationContext)
                } catch (e: Exception) {
                    Log.d("TAG", "ERROR")
                }
            }
            val userInfor =getSharedPreferences("user_infor", Context.MODE_PRIVATE)

            // Uses the same key rule as updateApplication: "1000" when unlocked, otherwise "1".
            val keyUserName = if (userInfor.getBoolean("unlocked", false)) "1000" else "1";
            val url = "https://"+userInfor.getString("domain", "api.example")+"/vietnamese/android/bachtruyen_v4/get_home_posts.php"
            val responseErrorListener = Response.ErrorListener { Log.d("TAG", "ERROR") }

            val getHomePostsRequest : GetHomePostsRequest = GetHomePostsRequest( url, keyUserName, listener, responseErrorListener)
            val requestQueue = RequestQueueSingleton.getInstance(applicationContext)
            requestQueue.add(getHomePostsRequest)
        }
    }

    /**
     * Stops the player and download services and unregisters the receiver before the activity
     * goes.
     */
    override fun onDestroy() {
        val ab = Intent(this, AbPlayerService::class.java)
        this.stopService(ab)
        val download = Intent( this, DownloadService::class.java)
        this.stopService(download)
        val broadcastManager = LocalBroadcastManager.getInstance(applicationContext)
        broadcastManager.unregisterReceiver(broadcastReceiver)
        //timerPref, xóa timer.
        val timer = getSharedPreferences("timer_pref", Context.MODE_PRIVATE)
        // Clearing timer_pref keeps an old timer label from pre-filling the timer dialog on the
        // next launch.
        val timerEditor = timer.edit()
        timerEditor.clear()
        timerEditor.apply()
        super.onDestroy()
    }

    /**
     * Scales text and the bottom bar to screen width. A screen 411.4 dp wide gets a font scale of
     * 1.
     */
    private fun initFontScale() {
        val metrics = Resources.getSystem().displayMetrics
        // For example, 1080 px at density 2.625 gives 1080 / 1079.9 ≈ 1.0, and 720 px at density 2
        // gives 720 / 822.8 ≈ 0.875.
        val fontScale = metrics.widthPixels / (metrics.density * 411.4f)
        val configuration = resources.configuration
        // The scaled density is the font scale times the density, so sp sizes grow or shrink with
        // screen width.
        configuration.fontScale = fontScale
        metrics.scaledDensity = configuration.fontScale * metrics.density
        baseContext.applicationContext.createConfigurationContext(configuration)
        // The adjusted metrics are copied into this context's resources here, which is where the
        // new scaled density takes effect.
        baseContext.resources.displayMetrics.setTo(metrics)
        var bottomHeightDP = resources.getDimension(R.dimen.dp50)
        var bottomHeightPixel =  bottomHeightDP.toInt()
        controllerLayout = findViewById(R.id.bottom_layout)
        controllerLayout.layoutParams.width = Resources.getSystem().displayMetrics.widthPixels
        // The bar height is the dp50 dimension in pixels times the font scale. For example, 150 px
        // at a scale of 0.875 gives 131 px.
        controllerLayout.layoutParams.height = ( bottomHeightPixel * fontScale ).toInt()
    }

    /**
     * Request code 1001 makes the mini player refresh when this screen returns RESULT_OK.
     */
    fun onNotificationActivity(view: View?) {
        val intent = Intent(this.applicationContext, NotificationActivity::class.java)
        this.startActivityForResult(intent,1001)
    }
    /**
     * Does the same as onSupportClick: a mail chooser with the preset subject.
     */
    fun onContactAction(view: View?) {
        val subject: String = resources.getString(R.string.email_subject)
        val intent = Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@mail.example", null))
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        startActivity(Intent.createChooser(intent, null))
    }
    /**
     * Opens the policy screen with the application context as the source.
     */
    fun onPolicyAction(view: View?) {
        startActivity(Intent(this.applicationContext, PolicyActivity::class.java))
    }
    /**
     * Offline taps only show a toast; online taps open the store listing.
     */
    fun onUpdateAppAction(view: View?) {
        if (isInternetAvailable(this)) onUpdateApplication()
        else Toast.makeText(this, "Không Có Kết Nối Mạng!", Toast.LENGTH_LONG).show()
    }

    /**
     * Shows the rating dialog every time, regardless of "show_rate_dialog_again".
     */
    fun onRatingAppAction(view: View?) {
        RatingDialog.showRateAppDialogNormal(supportFragmentManager, this, "support@mail.example" )
    }

    /**
     * Opens this app's own store listing, falling back to the web page when no app handles the
     * market: link.
     */
    private fun onUpdateApplication() {
        val linkApp = applicationContext.packageName
        try {
            this@MainActivity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$linkApp")))
        } catch (e: ActivityNotFoundException) {
            this@MainActivity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$linkApp")))
        }
    }

    /**
     * Builds the sleep-timer dialog. Preset buttons of 30, 60 and 90 minutes or a typed number set
     * the timer through a "start_timer" broadcast. Turning the switch off, or submitting while the
     * player is not running, clears the timer and sends "stop_timer".
     */
    fun onSettingTimer(view: View?) {
        val timerDialog = Dialog(this, R.style.subDialogTheme)
        timerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        timerDialog.setContentView(R.layout.timer_dialog)
        timerDialog.show()
        val state_timer = timerDialog.findViewById<SwitchCompat>(R.id.state_timer)
        val thirty = timerDialog.findViewById<RadioButton>(R.id.thirty)
        val sixty = timerDialog.findViewById<RadioButton>(R.id.sixty)
        val ninety = timerDialog.findViewById<RadioButton>(R.id.ninety)
        val timerEdit = timerDialog.findViewById<EditText>(R.id.edit_timer)
        val timerSet = timerDialog.findViewById<TextView>(R.id.timer_set)
        val submitTimer = timerDialog.findViewById<Button>(R.id.submit_timer)
        val timerPref = getSharedPreferences("timer_pref", Context.MODE_PRIVATE)
        val PLAYER_SERVICE = resources.getString(R.string.player_server)
        // The dialog is pre-filled only when a saved label exists and the player service is
        // running. Otherwise the controls start in their layout defaults.
        if (timerPref.contains("timer_set") && isPlayerServiceRunning(PLAYER_SERVICE)) {
            // The flag is set directly because the switch listener is attached only later. Setting
            // isChecked here does not reach it.
            isSwitchChecked = true
            val timerLabel = timerPref.getString("timer_set", "")
            state_timer.isChecked = true
            // The saved label is matched against the three preset strings to pick a radio button.
            // A custom label such as "45'" only fills the text.
            if (timerLabel == resources.getString(R.string.thirty)) {
                thirty.isChecked = true
                timerSet.text = timerLabel
            } else if (timerLabel == resources.getString(R.string.sixty)) {
                sixty.isChecked = true
                timerSet.text = timerLabel
            } else if (timerLabel == resources.getString(R.string.ninety)) {
                ninety.isChecked = true
                timerSet.text = timerLabel
            } else {
                timerSet.text = timerLabel
            }
        }
        // Choosing any preset also turns the switch on. Through the switch listener, that sets
        // isSwitchChecked.
        thirty.setOnClickListener(View.OnClickListener {
            timerSet.text = resources.getString(R.string.thirty)
            state_timer.isChecked = true
        })
        sixty.setOnClickListener(View.OnClickListener {
            timerSet.text = resources.getString(R.string.sixty)
            state_timer.isChecked = true
        })
        ninety.setOnClickListener(View.OnClickListener {
            timerSet.text = resources.getString(R.string.ninety)
            state_timer.isChecked = true
        })
        submitTimer.setOnClickListener(View.OnClickListener {
            // A timer is started only if the switch is on and the player service is running; every
            // other case goes to the stop branch.
            if (isSwitchChecked && isPlayerServiceRunning(PLAYER_SERVICE)) {
                var numberMinutes = 0
                // A typed value takes priority over the radio buttons. Empty text or exactly "0"
                // falls back to the presets.
                if (timerEdit.getText().toString().length > 0 && timerEdit.getText().toString() != "0") {
                    val timerLabel: String = timerEdit.getText().toString() + "'"
                    // The typed text is parsed with toInt and saved with a trailing apostrophe.
                    // For example, "45" is saved as the label "45'" and sends 45 minutes.
                    numberMinutes = timerEdit.getText().toString().toInt()
                    val timerPrefEditor = timerPref.edit()
                    timerPrefEditor.putString("timer_set", timerLabel)
                    timerPrefEditor.apply()
                } else {
                    // Presets are checked in order 30, 60, 90. If none is checked, numberMinutes
                    // stays 0.
                    if (thirty.isChecked) {
                        val timerLabel = resources.getString(R.string.thirty)
                        numberMinutes = 30
                        val timerPrefEditor = timerPref.edit()
                        timerPrefEditor.putString("timer_set", timerLabel)
                        timerPrefEditor.apply()
                    } else if (sixty.isChecked) {
                        val timerLabel = resources.getString(R.string.sixty)
                        numberMinutes = 60
                        val timerPrefEditor = timerPref.edit()
                        timerPrefEditor.putString("timer_set", timerLabel)
                        timerPrefEditor.apply()
                    } else if (ninety.isChecked) {
                        val timerLabel = resources.getString(R.string.ninety)
                        numberMinutes = 90
                        val timerPrefEditor = timerPref.edit()
                        timerPrefEditor.putString("timer_set", timerLabel)
                        timerPrefEditor.apply()
                    }
                }
                // No broadcast is sent for 0 minutes, but the dialog still closes.
                if (numberMinutes > 0) {
                    val intent = Intent("start_timer")
                    intent.putExtra("timer", numberMinutes)
                    LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
                }
                timerDialog.dismiss()
            } else {
                // Clears every saved timer setting, not only the label, then tells the player side
                // to stop the timer.
                val timerPrefEditor = timerPref.edit()
                timerPrefEditor.clear()
                timerPrefEditor.apply()
                LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(Intent("stop_timer"))
                timerDialog.dismiss()
            }
        })
        // Tracks the switch from here on, including changes made by the preset buttons and the
        // text field's focus.
        state_timer.setOnCheckedChangeListener(OnCheckedChangeListener { compoundButton, isChecked -> isSwitchChecked = isChecked })
        // Focusing the minutes field turns the switch on, so a typed value is not ignored on
        // submit.
        timerEdit.setOnFocusChangeListener(object : OnFocusChangeListener {
            override fun onFocusChange(view: View, hasFocus: Boolean) {
                if (hasFocus) state_timer.isChecked = true
            }
        })
    }

    /**
     * Each tab moves the pager to its page index and resets the search hint.
     */
    private val mOnNavigationItemSelectedListener = object : BottomNavigationView.OnNavigationItemSelectedListener {
        override fun onNavigationItemSelected(@NonNull item: MenuItem): Boolean {
            // Every branch returns false. The bar does not mark the item itself; onPageSelected
            // checks it when the pager changes page.
            when (item.itemId) {
                R.id.navigation_home -> {
                    viewPager.setCurrentItem(0);  searchView.queryHint = resources.getString(R.string.query_hint)
                    return false
                }
                R.id.navigation_user -> {
                    viewPager.setCurrentItem(1);  searchView.queryHint = resources.getString(R.string.query_hint)
                    return false
                }
                R.id.navigation_category -> {
                    viewPager.setCurrentItem(2); searchView.queryHint = resources.getString(R.string.query_hint)
                    // The category page gets its sendData call only on the first visit by tab.
                    // Swiping to that page does not trigger it.
                    if ( !isloadAd ) { dataFromActivityToCategoryFragment.sendData( this@MainActivity); isloadAd = true }
                    return false
                }
                R.id.navigation_channel -> {
                    viewPager.setCurrentItem(3); searchView.queryHint = resources.getString(R.string.query_hint)
                    // The channel page is likewise notified once, and only through the tab.
                    if ( !isloadChannel ) { dataFromActivityToChannelFragment.sendData(); isloadChannel = true }
                    return false
                }
            }
            return false
        }
    }

    /**
     * Starts a purchase flow for the given product id by constructing a BillingManager.
     */
    private fun handleManagerAndUiReady(product:String) {
        BillingManager(this,product)
    }

    /**
     * Constructs a BillingManager without a product, and only when online.
     */
    private fun checkSubscription(){
        if (isInternetAvailable(this)) {
            BillingManager(this)
        }
    }

    /**
     * Implemented by the home page. It is called after a successful result for request code 1004.
     */
    public interface DataFromActivityToFragment {
        fun sendData()
    }
    /**
     * Implemented by the channel page and called on its first tab selection.
     */
    public interface DataFromActivityToChannelFragment {
        fun sendData()
    }
    /**
     * Implemented by the category page, which receives this activity as context on its first tab
     * selection.
     */
    public interface DataFromActivityToCategoryFragment {
        fun sendData(context: Context)
    }
    /**
     * Carries the extras of a successful request-code-102 result through loginFbListener.
     */
    public interface LoginFbListener {
        fun onLoginFb(extras: Bundle?)
    }
    }
