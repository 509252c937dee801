/*
 * Shows one channel's posts in a paged single-column list, with a sort order, search within the
 * channel and a bottom bar that controls a separately running player. Posts and the page count
 * come from ChannelViewModel as observed data. Each user action (page arrows, sort choice, search
 * submit, search back) clears the list, shows the bottom loader and asks the view model for a new
 * page. The loader hides again when posts arrive or when a local broadcast says so. Player state
 * is shared through PostSingleton (current track and isPause), and local broadcasts are both sent
 * and received to keep the play/pause icon in step with the player.
 */
package com.veldelix

import android.app.Activity
import android.app.ActivityManager
import android.app.SearchManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Resources
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.veldelix.database.ChannelViewModel
import com.veldelix.utils.DetailsChannelRecyclerAdapter
import com.veldelix.utils.GridSpacingItemDecoration
import com.veldelix.utils.PageRecyclerAdapter
import com.veldelix.utils.PostSingleton
import com.veldelix.utils.adFunction
import com.safedk.android.utils.Logger

class DetailsChannelActivity : AppCompatActivity() {

    /**
     * Request code used by both ways of opening PlayerActivity; onActivityResult only refreshes
     * the bottom bar for this code.
     */
    private val MUSIC_CONTROLLER_CHANGE_STATE = 1001


    private lateinit var adapter: DetailsChannelRecyclerAdapter
    /**
     * Sort selector passed to the view model: onDESC sets 1, the default, and onASC sets 2. Every
     * reload of the list outside a search uses the current value.
     */
    private var type: Int = 1
    private lateinit var viewModel: ChannelViewModel
    /**
     * Channel name from the launching intent, used as the toolbar title, in the search hint and in
     * every load request.
     */
    private var channel = ""
    private lateinit var pageAdapter: PageRecyclerAdapter
    private lateinit var title: TextView
    private lateinit var author: TextView
    private lateinit var playerImageView: ImageView
    private lateinit var layoutFill: LinearLayout
    private lateinit var backImage: ImageView
    private lateinit var textNotice: TextView
    private lateinit var searchView: SearchView
    private lateinit var recyclerView: RecyclerView
    /**
     * True from a search submit until onSearchBack. While it is set, page arrows and sort choices
     * do nothing, and the page adapter is told it is in search mode.
     */
    private var isSearch = false
    private lateinit var bottomLoader: RelativeLayout
    /**
     * Trimmed text of the last submitted search, kept so the notice shown on
     * search_hide_bottom_loader can append it.
     */
    private var query = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_details_channel)

        // Runs after setContentView because initFontScale looks up the bottom bar view and resizes
        // it.
        initFontScale()

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // The !! makes the activity throw at start if the channel_name extra is absent.
        channel = intent.getStringExtra("channel_name")!!
        supportActionBar!!.title = channel

        title = findViewById(R.id.title_controller_layout)
        author = findViewById(R.id.author_controller_layout)
        backImage = findViewById(R.id.backImage)
        textNotice = findViewById(R.id.text_notice)
        bottomLoader = findViewById(R.id.bottom_loader)

        playerImageView = findViewById(R.id.controller_button)
        layoutFill = findViewById<LinearLayout>(R.id.fillLayout)
        recyclerView = findViewById<RecyclerView>(R.id.details_recycler)
        val density = Resources.getSystem().displayMetrics.density
        // widthPixels / density is the screen width in dp, so this is one sixteenth of it,
        // truncated by toInt on the next line.
        val spaceDivider = Resources.getSystem().displayMetrics.widthPixels * 0.0625 / density
        // For a screen 1080px wide at density 2.625 the spacing is 1080 * 0.0625 / 2.625 = 25.7,
        // passed as 25.
        recyclerView.addItemDecoration(GridSpacingItemDecoration(1, spaceDivider.toInt(), false))
        val layoutManager = GridLayoutManager(applicationContext, 1)
        recyclerView.layoutManager = layoutManager
        adapter = DetailsChannelRecyclerAdapter(this)
        recyclerView.adapter = adapter

        viewModel = ViewModelProvider(this).get(ChannelViewModel::class.java)

        // The observer is bound with the type current at creation. Each delivery replaces the list
        // contents and hides the bottom loader.
        viewModel.getAllPosts(channel, type).observe(this) { posts ->
            adapter.setPosts(posts)
            bottomLoader.visibility = GONE
        }

        val pageRecyclerView = findViewById<RecyclerView>(R.id.pageRecycler)
        pageAdapter = PageRecyclerAdapter(applicationContext)
        pageRecyclerView.layoutManager = LinearLayoutManager(applicationContext, LinearLayoutManager.HORIZONTAL, false)
        pageRecyclerView.adapter = pageAdapter

        // Each page count update redraws the page buttons, passing isSearch as it stands when the
        // value is delivered.
        viewModel.getPage().observe(this) { pageCount: Int ->
                pageAdapter.setCountPage(pageCount, isSearch)
        }

        // List loading and player events both arrive as local broadcasts with these action
        // strings, and broadcastReceiver dispatches on them.
        val intentFilter = IntentFilter("hide_bottom_loader")
        intentFilter.addAction("controller_play_pause_from_notify")
        intentFilter.addAction("STOP_SERVICE")
        intentFilter.addAction("load_at_page")
        intentFilter.addAction("search_hide_bottom_loader")
        intentFilter.addAction("hide_search_notice")

        // Registered for the activity's lifetime and removed in onDestroy.
        // LocalBroadcastManager.getInstance returns the same application-wide manager whichever
        // context it is given, so registering here and unregistering through this in onDestroy
        // pair up.
        LocalBroadcastManager.getInstance(applicationContext).registerReceiver(broadcastReceiver, intentFilter)

        // If a track was already chosen, the bottom bar shows its title and author, and the icon
        // reflects isPause: the play icon when paused, the pause icon when playing.
        if (PostSingleton.getInstance().audioTrack != null) {
            title.text = PostSingleton.getInstance().audioTrack!!.title
            author.text = PostSingleton.getInstance().audioTrack!!.author
            findViewById<RelativeLayout>(R.id.bottom_layout).visibility = VISIBLE
            if (PostSingleton.getInstance().isPause) {
                playerImageView.setImageResource(R.drawable.ic_music_player_controller)
            } else {
                playerImageView.setImageResource(R.drawable.ic_music_player_controller_pause)
            }
        }

        searchView = findViewById(R.id.channel_search)

        searchView.queryHint = resources.getString(R.string.search_channel) + this.channel

        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        searchView.setSearchableInfo(searchManager.getSearchableInfo(componentName))
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                // Blank input is ignored, but the method still returns true, so the SearchView
                // never fires its own search intent for the submit.
                if (!query.isBlank()) {
                    hideKeyboard(this@DetailsChannelActivity)
                    this@DetailsChannelActivity.query = query.trim()
                    isSearch = true
                    textNotice.visibility = GONE
                    // The list is cleared and the loader shown before the request, so old results
                    // do not stay on screen while the query loads.
                    adapter.resetRecyclerView()
                    bottomLoader.visibility = VISIBLE
                    this@DetailsChannelActivity.viewModel.loadPageWithQuery(channel, this@DetailsChannelActivity.query)
                    pageAdapter.resetPage(isSearch)
                    backImage.visibility = VISIBLE
                }
                return true
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // Returning false leaves text changes to the SearchView; searching starts only on
                // submit.
                return false
            }

        })

        adFunction(this, this)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        if (item.itemId == android.R.id.home) {
            // The toolbar up arrow behaves like the back key, so it also sets RESULT_OK.
            onBackPressed()
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // The caller always gets RESULT_OK with no data when this screen is left by back or up.
        setResult(RESULT_OK, null)
        super.onBackPressed()
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver)
        super.onDestroy()
    }

    private val broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // hide_bottom_loader only hides the loader. search_hide_bottom_loader also shows the
            // search notice with the query, and hide_search_notice hides both.
            if (intent.action == "hide_bottom_loader") {
                bottomLoader.visibility = GONE
            } else if (intent.action == "controller_play_pause_from_notify") {
                if (PostSingleton.getInstance().isPause) {
                    playerImageView.setImageResource(R.drawable.ic_music_player_controller)
                } else {
                    playerImageView.setImageResource(R.drawable.ic_music_player_controller_pause)
                }
            } else if (intent.action == "STOP_SERVICE") {
                // A stopped service leaves the shared state paused, which matches the play icon
                // set on the next line.
                PostSingleton.getInstance().isPause = true
                playerImageView.setImageResource(R.drawable.ic_music_player_controller)
            } else if (intent.action == "load_at_page") {
                // The page index comes from the broadcast and defaults to 0. The request uses the
                // current sort type whatever isSearch is.
                val index = intent.getIntExtra("page", 0)
                viewModel.loadPage(channel, index, type)
                adapter.resetRecyclerView()
                bottomLoader.visibility = VISIBLE
            } else if (intent.action == "search_hide_bottom_loader") {
                bottomLoader.visibility = GONE
                textNotice.text = resources.getString(R.string.search_channel_notice) + " " + query
                textNotice.visibility = VISIBLE
            } else if (intent.action == "hide_search_notice") {
                bottomLoader.visibility = GONE
                textNotice.visibility = GONE
            }
        }
    }

    /**
     * Opens PlayerActivity when the player service is not running, otherwise toggles playback. The
     * same controller_play_pause broadcast is sent for pause and resume and carries no extra, so
     * the new direction is held only in PostSingleton.isPause, which is flipped just before
     * sending.
     */
    fun onControllerPlayer(view: View) {
        val playerImageView = findViewById<ImageView>(R.id.controller_button)
        val serverName = resources.getString(R.string.player_server)
        // The service class name comes from a string resource and is matched against running
        // services by isPlayerServiceRunning.
        if (!isPlayerServiceRunning(serverName)) {
            startDetailsChannelActivityForResult(
                this,
                Intent(this, PlayerActivity::class.java),
                MUSIC_CONTROLLER_CHANGE_STATE
            )
        } else if (PostSingleton.getInstance().isPause) {
            playerImageView.setImageResource(R.drawable.ic_music_player_controller_pause)
            PostSingleton.getInstance().isPause = false
            LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("controller_play_pause"))
        } else {
            playerImageView.setImageResource(R.drawable.ic_music_player_controller)
            PostSingleton.getInstance().isPause = true
            LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("controller_play_pause"))
        }
    }

    fun onPrevPlayer(view: View) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("prev_play"))
    }

    fun onNextPlayer(view: View) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("next_play"))
    }

    fun onLauncherActivityFromControllerLayout(view: View) {
        startDetailsChannelActivityForResult(
            this,
            Intent(this, PlayerActivity::class.java),
            MUSIC_CONTROLLER_CHANGE_STATE
        )
    }

    /**
     * After PlayerActivity returns RESULT_OK, the bottom bar is refreshed from PostSingleton the
     * same way as in onCreate. A null track leaves the bar unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == MUSIC_CONTROLLER_CHANGE_STATE && resultCode == RESULT_OK) {
            if (PostSingleton.getInstance().audioTrack != null) {
                val relativeLayout = findViewById<RelativeLayout>(R.id.bottom_layout)
                title.text = PostSingleton.getInstance().audioTrack!!.title
                author.text = PostSingleton.getInstance().audioTrack!!.author
                val playerImageView = findViewById<ImageView>(R.id.controller_button)
                relativeLayout.visibility = VISIBLE
                if (PostSingleton.getInstance().isPause) {
                    playerImageView.setImageResource(R.drawable.ic_music_player_controller)
                } else {
                    playerImageView.setImageResource(R.drawable.ic_music_player_controller_pause)
                }
            }
        }
    }

    /**
     * Walks the running services visible to this app and returns true at the first one whose class
     * name equals the given string; an empty list gives false.
     */
    private fun isPlayerServiceRunning(serviceClassname: String): Boolean {
        val manager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        for (service: ActivityManager.RunningServiceInfo in manager.getRunningServices(Int.MAX_VALUE)) {
            if (serviceClassname == service.service.className) {
                return true
            }
        }
        return false
    }

    // Scales fonts and the bottom player bar relative to a 411.4dp reference screen width.
    private fun initFontScale() {
        val displayMetrics = Resources.getSystem().displayMetrics
        // Example: a screen 720px wide at density 2 is 360dp, so scaledRatio is 360 / 411.4 ≈
        // 0.875, fontScale becomes 0.875 and scaledDensity 1.75.
        val scaledRatio = displayMetrics.widthPixels / (411.4F * displayMetrics.density)
        val configuration = resources.configuration
        configuration.fontScale = scaledRatio
        displayMetrics.scaledDensity = configuration.fontScale * displayMetrics.density
        baseContext.applicationContext.createConfigurationContext(configuration)
        // Copies the adjusted metrics, including the new scaledDensity, into this context's
        // resources.
        baseContext.resources.displayMetrics.setTo(displayMetrics)
        val bottomLayoutDefaultHeight = resources.getDimension(R.dimen.dp50).toInt()
        bottomLayout = findViewById(R.id.bottom_layout)
        bottomLayout.layoutParams.apply {
            width = Resources.getSystem().displayMetrics.widthPixels
            // The width spans the screen in pixels, and the height scales the 50dp dimension. At
            // density 2 that is 100px, which times 0.875 gives 87.
            height = (bottomLayoutDefaultHeight * scaledRatio).toInt()
        }
    }

    /**
     * Assigned in initFontScale, which onCreate calls before anything else reads it.
     */
    private lateinit var bottomLayout: RelativeLayout

    /**
     * The page arrows work only in the normal listing; during a search both are ignored.
     */
    fun onPreviousPage(view: View) {
        if (!isSearch) pageAdapter.onPreviousPage()
    }

    fun onNextPage(view: View) {
        if (!isSearch) pageAdapter.onNextPage()
    }

    fun onFillButton(view: View) {
        layoutFill.visibility = VISIBLE
    }

    /**
     * Switches to sort type 1. The label updates even when type is already 1, but only an actual
     * change clears the list, reloads page 0 and resets the page buttons. During a search, only
     * the fill layout is closed.
     */
    fun onDESC(view: View) {
        layoutFill.visibility = GONE
        if (!isSearch) {
            textNotice.visibility = GONE
            findViewById<TextView>(R.id.fillTextType).text = "Mới Nhất"
            if (this.type == 2) {
                adapter.resetRecyclerView()
                bottomLoader.visibility = VISIBLE
                this.type = 1
                viewModel.loadPage(this.channel, 0, type)
                pageAdapter.resetPage()
            }
        }
    }

    /**
     * Mirrors onDESC for type 2: the list reloads page 0 only when switching from type 1.
     */
    fun onASC(view: View) {
        layoutFill.visibility = GONE
        if (!isSearch) {
            textNotice.visibility = GONE
            findViewById<TextView>(R.id.fillTextType).text = "Cũ Nhất"
            if (this.type == 1) {
                adapter.resetRecyclerView()
                bottomLoader.visibility = VISIBLE
                this.type = 2
                viewModel.loadPage(this.channel, 0, type)
                pageAdapter.resetPage()
            }
        }
    }

    /**
     * Leaves search mode and reloads page 0 with the current sort type. Only the SearchView's
     * focus is cleared, so its text stays.
     */
    fun onSearchBack(view: View) {
        searchView.clearFocus()
        isSearch = false
        backImage.visibility = GONE
        textNotice.visibility = GONE
        adapter.resetRecyclerView()
        bottomLoader.visibility = VISIBLE
        viewModel.loadPage(channel, 0, type)
        pageAdapter.resetPage(isSearch)
    }

    fun hideKeyboard(activity: Activity) {
        val imm: InputMethodManager = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        // Find the currently focused view, so we can grab the correct window token from it.
        var view = activity.currentFocus
        // If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = View(activity)
        }
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    companion object {
        /**
         * Starts the given intent for a result through the activity after logging the call. A null
         * intent returns without starting anything.
         */
        @JvmStatic
        fun startDetailsChannelActivityForResult(
            activity: DetailsChannelActivity,
            intent: Intent?,
            requestCode: Int
        ) {
            Logger.d("SafeDK-Special|SafeDK: Call> Lcom/veldelix/DetailsChannelActivity;->startActivityForResult(Landroid/content/Intent;I)V")
            if (intent == null) {
                return
            }
            activity.startActivityForResult(intent, requestCode)
        }
    }
}
