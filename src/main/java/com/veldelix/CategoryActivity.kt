/*
 * Shows one category of posts as a four-column grid with a horizontal page strip, a sort choice, a
 * search box, a mini player bar and a subscription dialog. Posts and the page count come from
 * CategoryViewModel LiveData, and reloads are started either by the sort handlers or by a local
 * "load_at_page" broadcast. The shared PostSingleton holds the current track and pause state,
 * which both this screen and the player side read and write. Local broadcasts carry player and
 * loading events, and the receiver is registered in onCreate and unregistered in onDestroy.
 * Billing is delegated to BillingManager, and subscription state is read from the "user_infor"
 * preferences.
 */
package com.veldelix

import android.app.ActivityManager
import android.app.Dialog
import android.app.SearchManager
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
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.widget.Button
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
import com.veldelix.database.CategoryViewModel
import com.veldelix.googlepay.BillingManager
import com.veldelix.utils.CategoryActivityAdapter
import com.veldelix.utils.GetSuggestions
import com.veldelix.utils.GridSpacingItemDecoration
import com.veldelix.utils.PageRecyclerAdapter
import com.veldelix.utils.PostSingleton
import com.veldelix.utils.SearchSuggestionsAdapter
import com.veldelix.utils.adFunction
import com.veldelix.utils.isInternetAvailable

/**
 * Public methods that take a single View are click handlers in the form Android uses for XML
 * onClick attributes.
 */
class CategoryActivity : AppCompatActivity() {

    /**
     * Holds the upgrade dialog built in onOptionsItemSelected, and stays null until that dialog is
     * first shown. The button listeners and onSubscriptionBack dereference it with !!.
     */
    private var subscription: Dialog? = null
    /**
     * Dispatches on the action string, and handles only the five actions added to the IntentFilter
     * in onCreate.
     */
    private val broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent){
            if (intent.action == "suggestion_list") {
                // SearchView suggestion adapters are cursor based, and a CursorAdapter needs an
                // "_id" column, so each suggestion becomes a row of (index, text).
                val cols = arrayOf("_id", "query")
                val cursor = MatrixCursor(cols)
                val list = intent.extras!!.getStringArray("list")
                // The loop starts at 1, so element 0 of the received array never becomes a row.
                // For a list of ["a","b","c"] the cursor holds rows (1,"b") and (2,"c").
                for (i in 1 until list!!.size) {
                    cursor.addRow(arrayOf(i.toString(), list[i]))
                }
                // searchView is only assigned in onCreateOptionsMenu. If this broadcast arrives
                // before the menu exists, the lateinit access throws, and this catch absorbs it.
                try {
                    searchView.setSuggestionsAdapter(SearchSuggestionsAdapter(applicationContext, cursor))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else if (intent.action == "hide_bottom_loader") {
                // The loader is also hidden whenever the posts LiveData emits, so this covers
                // loads that finish without new data.
                bottomLoader.visibility = View.GONE
            } else if (intent.action == "controller_play_pause_from_notify") {
                    // Only the icon is updated here, from the pause flag as it now stands. Another
                    // component is expected to have flipped the flag before sending this action.
                    if (PostSingleton.instance.isPause) {
                        playerImageView.setImageResource(R.drawable.ic_music_player_controller)
                    } else {
                        playerImageView.setImageResource(R.drawable.ic_music_player_controller_pause)
                    }
            } else if (intent.action == "STOP_SERVICE") {
                // Marks playback paused so that the next controller tap takes the service path or
                // reopens the player, and shows the play icon.
                PostSingleton.instance.isPause = true
                playerImageView.setImageResource(R.drawable.ic_music_player_controller)
            } else if (intent.action == "load_at_page") {
                // A missing "page" extra falls back to page 0. The current category and sort type
                // are kept.
                val page = intent.getIntExtra("page",0)
                viewModel.loadPage(category,page,type)
                // Clears the grid and shows the loader until the posts observer receives the new
                // page.
                adapter.resetRecyclerView()
                bottomLoader.visibility = View.VISIBLE
            }
        }
    }

    private lateinit var adapter: CategoryActivityAdapter
    private lateinit var pageAdapter: PageRecyclerAdapter
    private lateinit var title: TextView
    private lateinit var author: TextView
    private lateinit var bottomLoader: RelativeLayout
    private lateinit var bottomLayout: RelativeLayout
    private lateinit var playerImageView: ImageView
    private lateinit var layoutFill: LinearLayout
    private lateinit var searchView: SearchView
    private lateinit var viewModel: CategoryViewModel

    /**
     * Category id sent to the view model, taken from the "category" extra in onCreate with 1 as
     * the default.
     */
    private var category = 1
    /**
     * Sort mode: 1 after onDESC and 2 after onASC. Every load call passes it, so changing it
     * without reloading leaves the grid in the old order.
     */
    private var type = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_category)
        setTitle(intent.getStringExtra("title"))

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        val actionBar = supportActionBar
        // setSupportActionBar just above installs the toolbar, so supportActionBar is non-null
        // here.
        actionBar!!.setDisplayHomeAsUpEnabled(true)
            category = intent.getIntExtra("category",1)
            val recyclerView = findViewById<RecyclerView>(R.id.category_recycler)
            title = findViewById<TextView>(R.id.title_controller_layout)
            author = findViewById<TextView>(R.id.author_controller_layout)
            bottomLoader = findViewById(R.id.bottom_loader)
            bottomLayout = findViewById(R.id.bottom_layout)
            playerImageView = findViewById(R.id.controller_button)
            layoutFill = findViewById(R.id.fillLayout)

            // Must run after bottomLayout is assigned, because it resizes that view and the
            // lateinit would otherwise throw.
            initFontScale()

            //Tinh toan do dai margin khi number column
            val densityDpi = Resources.getSystem().displayMetrics.densityDpi
            // Takes one sixteenth of the screen width in pixels, then integer-divides it by
            // densityDpi, and passes the result as the grid spacing.
            val ratio = 0.0625
            var sizeOfMargin = (Resources.getSystem().displayMetrics.widthPixels * ratio).toInt()
            sizeOfMargin = (sizeOfMargin / densityDpi)
            val numberOfColumn = 4

            recyclerView.addItemDecoration(GridSpacingItemDecoration(numberOfColumn, sizeOfMargin, false))
            adapter = CategoryActivityAdapter(this)
            recyclerView.layoutManager = GridLayoutManager(applicationContext, numberOfColumn)
            recyclerView.adapter = adapter

            // The view model survives configuration changes, so the observers below reattach to
            // the same data after a rotation.
            viewModel = ViewModelProvider(this).get(CategoryViewModel::class.java)
            // Every emission replaces the grid contents and hides the loader that was shown by a
            // page or sort reload.
            viewModel.getAllPosts(category,type).observe(this, {posts ->
                adapter.setPosts(posts)
                bottomLoader.visibility = View.GONE
            })

            //Page
            val pageRecycler = findViewById<RecyclerView>(R.id.pageRecycler)
            pageAdapter = PageRecyclerAdapter(applicationContext)
            pageRecycler.layoutManager = LinearLayoutManager(applicationContext, RecyclerView.HORIZONTAL, false)
            pageRecycler.adapter = pageAdapter

            // The page strip is sized from the total page count the view model publishes.
            viewModel.getPage().observe(this, { count ->
                pageAdapter.setCountPage(count)
            })

            val filter = IntentFilter("suggestion_list")
            filter.addAction("hide_bottom_loader")
            filter.addAction("controller_play_pause_from_notify")
            filter.addAction("STOP_SERVICE")
            filter.addAction("load_at_page")
            // Registered on the application context. onDestroy unregisters it, and without that
            // call the activity would keep receiving events after it is destroyed.
            LocalBroadcastManager.getInstance(applicationContext).registerReceiver(broadcastReceiver, filter)

            // Restores the mini player bar when a track was already loaded elsewhere. With no
            // track, the bar's visibility is left as the layout sets it.
            if (PostSingleton.instance.audioTrack != null) {
                title.text = PostSingleton.instance.audioTrack!!.title
                author.text = PostSingleton.instance.audioTrack!!.author
                bottomLayout.visibility = View.VISIBLE

                if (PostSingleton.instance.isPause) {
                    playerImageView.setImageResource(R.drawable.ic_music_player_controller)
                } else {
                    playerImageView.setImageResource(R.drawable.ic_music_player_controller_pause)
                }
            }

            //CHECK SUBSCRIPTION
            checkSubscription()
            //ADS
            adFunction(this, this)
    }

    //SEARCH
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Assigns searchView here, after onCreate has already registered the receiver that uses
        // it.
        menuInflater.inflate(R.menu.main, menu)
        val searchMenuItem = menu.findItem(R.id.search)
        searchView = searchMenuItem.actionView as SearchView

        val searchManager = getSystemService(SEARCH_SERVICE) as SearchManager
        val searchableInfo = searchManager.getSearchableInfo(componentName)
        searchView.setSearchableInfo(searchableInfo)

        // Expands the search field at once instead of showing only the search icon.
        searchView.isIconified = false

        searchView.queryHint = resources.getString(R.string.query_hint)
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {

            // Clearing focus hides the keyboard. The query is sent as both title and query with
            // type "0", and request code 1001 makes onActivityResult refresh the player bar on
            // return.
            override fun onQueryTextSubmit(query: String): Boolean {
                searchView.clearFocus()
                val intent = Intent(applicationContext, SearchActivity::class.java)
                intent.putExtra("title", query)
                intent.putExtra("query", query)
                intent.putExtra("type", "0")
                startActivityForResult(intent, 1001)
                return true
            }

            // Returns false so SearchView still applies its default handling. Suggestion lists are
            // turned into the adapter by the receiver's "suggestion_list" branch.
            override fun onQueryTextChange(newText: String): Boolean {
                GetSuggestions(applicationContext, newText)
                return false
            }
        })
        searchView.setOnSuggestionListener(object : SearchView.OnSuggestionListener {
            override fun onSuggestionSelect(position: Int): Boolean {
                return false
            }

            // Passing true to setQuery submits the text, which runs onQueryTextSubmit and opens
            // SearchActivity with the chosen suggestion.
            override fun onSuggestionClick(position: Int): Boolean {
                val suggestion = getSuggestion(position)
                searchView.setQuery(suggestion, true)
                return true
            }
        })
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The home arrow goes through onBackPressed so that RESULT_OK is set before the
            // activity finishes.
            android.R.id.home -> onBackPressed()
            R.id.upgrade -> {
                // The stored "isSubscription" flag chooses the path: the purchase dialog when it
                // is false or absent, or the Play subscription page when it is true.
                val prefs = getSharedPreferences("user_infor", Context.MODE_PRIVATE)
                val bool = prefs.getBoolean("isSubscription", false)
                if (!bool) {
                    subscription = Dialog(this, R.style.subDialogTheme)
                    subscription!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
                    subscription!!.setContentView(R.layout.subscriptiondialogplay)
                    subscription!!.setCancelable(true)
                    subscription!!.show()

                    val membershipContent: TextView = subscription!!.findViewById(R.id.membership_content1)
                    val semiyearContent: TextView = subscription!!.findViewById(R.id.membership_semiyear_content)
                    val yearContent: TextView = subscription!!.findViewById(R.id.membership_year_content)

                    val monthlyButton: Button = subscription!!.findViewById(R.id.membership_monthly)
                    val semiyearlyButton: Button = subscription!!.findViewById(R.id.membership_semiyearly)
                    val yearlyButton: Button = subscription!!.findViewById(R.id.membership_yearly)

                    // Each plan button starts BillingManager with its product id and then closes
                    // the dialog.
                    monthlyButton.setOnClickListener {
                        handleManagerAndUiReady("membership_monthly")
                        subscription!!.dismiss()
                    }
                    semiyearlyButton.setOnClickListener {
                        handleManagerAndUiReady("membership_semiyearly")
                        subscription!!.dismiss()
                    }
                    yearlyButton.setOnClickListener {
                        handleManagerAndUiReady("membership_yearly")
                        subscription!!.dismiss()
                    }

                    // Button and description texts come from preferences, and the hard-coded
                    // strings are used only when a key is absent.
                    monthlyButton.text = prefs.getString("membership_monthly", "Hội Viên Bạc: 30.000đ/tháng")
                    semiyearlyButton.text = prefs.getString("membership_semiyearly", "Hội Viên Vàng: 120.000đ/6 tháng")
                    yearlyButton.text = prefs.getString("membership_yearly", "Hội Viên Kim Cương: 180.000đ/năm")
                    membershipContent.text = "❤️ Nghe truyện mọi lúc mọi nơi, không quảng cáo, nhanh hơn, mượt hơn chỉ với "
                        .plus(prefs.getString("price_content", "10.000đ/tháng.")).plus("❤️")
                    semiyearContent.text = prefs.getString("saleoff1", "SALE OFF 33% Chỉ còn 20.000đ/tháng.")
                    yearContent.text = prefs.getString("saleoff2", "SALE OFF 50% Chỉ còn 15.000đ/tháng.")
                } else {
                    // Opens the Play Store subscription management page for the stored product id,
                    // defaulting to "membership_yearly". If no app can handle the link, the
                    // exception is caught and only logged.
                    val productId = prefs.getString("productId", "membership_yearly")
                    try {
                        val intent = Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(
                                "https://play.google.com/store/account/subscriptions?sku=$productId&package=" + packageName
                            )
                        )
                        startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        e.printStackTrace()
                    }
                }
            }
        }
        // Every item falls through to the superclass result, including the items already handled
        // above.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Stores a time 86400000 ms (24 hours) ahead of now under "sub_time". The dismiss uses !!, so
     * this assumes the upgrade dialog has been created.
     */
    fun onSubscriptionBack(view: View){
        val editor = getSharedPreferences("user_infor", Context.MODE_PRIVATE).edit()
        val time = 86400000 + System.currentTimeMillis()
        editor.putLong("sub_time", time)
        editor.apply()
        subscription!!.dismiss()
    }

    fun onSupportClick(view: View?) {
        // Sends a mail-to intent with the subject from resources, and the chooser lets the user
        // pick the mail app.
        val message = resources.getString(R.string.email_subject)
        val intent = Intent(
            Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", "support@helpdesk.example", null
            )
        )
        intent.putExtra(Intent.EXTRA_SUBJECT, message)
        startActivity(Intent.createChooser(intent, null))
    }

    /**
     * A CursorAdapter's getItem moves the shared cursor to the given row, so the "query" column
     * read next belongs to the clicked suggestion.
     */
    private fun getSuggestion(position: Int): String {
        val cursor = searchView.suggestionsAdapter.getItem(position) as Cursor
        val index = cursor.getColumnIndex("query")
        return cursor.getString(index)
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(applicationContext).unregisterReceiver(broadcastReceiver)
        super.onDestroy()
    }

    override fun onBackPressed() {
        // Returns RESULT_OK to whichever activity started this one.
        setResult(RESULT_OK, null)
        super.onBackPressed()
    }

    //Controller
    fun onControllerPlayer(view: View) {
        // With no player service running there is nothing to toggle, so the player screen is
        // opened instead, with the same 1001 request code.
        if (!isPlayerServiceRunning()) {
            val intent = Intent(this, PlayerActivity::class.java)
            startActivityForResult(intent, 1001)
        } else {
            // Flips the shared pause flag, swaps the icon to match, and sends one
            // "controller_play_pause" broadcast. The pause icon means playing and the controller
            // icon means paused.
            val isPause = PostSingleton.instance.isPause
            if (isPause) {
                playerImageView.setImageResource(R.drawable.ic_music_player_controller_pause)
                PostSingleton.instance.isPause = false
                LocalBroadcastManager.getInstance(applicationContext)
                    .sendBroadcast(Intent("controller_play_pause"))
            } else {
                playerImageView.setImageResource(R.drawable.ic_music_player_controller)
                PostSingleton.instance.isPause = true
                LocalBroadcastManager.getInstance(applicationContext)
                    .sendBroadcast(Intent("controller_play_pause"))
            }
        }
    }

    /**
     * Only broadcasts the request, and the bar is not updated here.
     */
    fun onPrevPlayer(view: View) {
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(Intent("prev_play"))
    }

    fun onNextPlayer(view: View) {
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(Intent("next_play"))
    }

    fun onLauncherActivityFromControllerLayout(view: View) {
        val intent = Intent(this, PlayerActivity::class.java)
        startActivityForResult(intent, 1001)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Results from both SearchActivity and PlayerActivity use 1001, so returning from either
        // one refreshes the player bar from PostSingleton.
        if (requestCode == 1001 && resultCode == RESULT_OK) {
            if (PostSingleton.instance.audioTrack != null) {
                title.text = PostSingleton.instance.audioTrack!!.title
                author.text = PostSingleton.instance.audioTrack!!.author
                val imageView = findViewById<ImageView>(R.id.controller_button)
                bottomLayout.visibility = View.VISIBLE

                if (PostSingleton.instance.isPause) {
                    imageView.setImageResource(R.drawable.ic_music_player_controller)
                } else {
                    imageView.setImageResource(R.drawable.ic_music_player_controller_pause)
                }
            }
        }
    }

    /**
     * Matches running services by class name against the player_server string resource, and
     * returns false when nothing matches or the list is empty.
     */
    private fun isPlayerServiceRunning(): Boolean {
        val manager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        for (service in manager.getRunningServices(Int.MAX_VALUE)) {
            if (resources.getString(R.string.player_server) == service.service.className) {
                return true
            }
        }
        return false
    }

    private fun initFontScale(){
        val displayMetrics = Resources.getSystem().displayMetrics
        // Scales fonts by screen width in dp relative to 411.4 dp. For example, 1080 px at density
        // 2.625 gives 411.4 dp and a scale of 1.0, while 1440 px at density 3.5 gives about 1.0 as
        // well.
        val fontScale = displayMetrics.widthPixels / (displayMetrics.density * 411.4f)
        val configuration = resources.configuration
        configuration.fontScale = fontScale
        // Derives scaledDensity from the new font scale and copies those metrics into the base
        // context's resources, so that sp text sizes follow the width-based scale.
        displayMetrics.scaledDensity = configuration.fontScale * displayMetrics.density
        baseContext.applicationContext.createConfigurationContext(configuration)
        val metrics = baseContext.resources.displayMetrics
        metrics.setTo(displayMetrics)

        // The mini player bar spans the full screen width, and its 50dp height is multiplied by
        // the same font scale.
        val barHeight = resources.getDimension(R.dimen.dp50).toInt()
        val width = Resources.getSystem().displayMetrics.widthPixels
        bottomLayout.layoutParams.width = width
        bottomLayout.layoutParams.height = (barHeight * fontScale).toInt()
    }

    /**
     * Paging state lives in PageRecyclerAdapter, and these two handlers only forward the click to
     * it.
     */
    fun onPreviousPage(v: View){
        pageAdapter.onPreviousPage()
    }

    fun onNextPage(v: View){
        pageAdapter.onNextPage()
    }

    /**
     * Shows the sort choices, and onDESC or onASC hides them again.
     */
    fun onFillButton(v: View){
        layoutFill.visibility = View.VISIBLE
    }

    /**
     * Reloads only when switching from type 2 to 1, restarting at page 0 and resetting the page
     * strip. Choosing the sort already active only updates the label.
     */
    fun onDESC(v: View){
        layoutFill.visibility = View.GONE
        findViewById<TextView>(R.id.fillTextType).text = "Mới Nhất"
        if(type == 2) {
            adapter.resetRecyclerView()
            bottomLoader.visibility = View.VISIBLE
            type = 1
            viewModel.loadPage(category,0,type)
            pageAdapter.resetPage()
        }
    }

    /**
     * Mirror of onDESC: it switches type 1 to 2 and reloads from page 0. Choosing the sort already
     * active only updates the label.
     */
    fun onASC(v: View){
        layoutFill.visibility = View.GONE
        findViewById<TextView>(R.id.fillTextType).text = "Cũ Nhất"
        if(type == 1) {
            adapter.resetRecyclerView()
            bottomLoader.visibility = View.VISIBLE
            type = 2
            viewModel.loadPage(category,0,type)
            pageAdapter.resetPage()
        }
    }

    /**
     * Starts a purchase flow for the given product id by constructing BillingManager with it.
     */
    private fun handleManagerAndUiReady(productId: String) {
        BillingManager(this, productId)
    }

    /**
     * Skips the BillingManager subscription check entirely when no connection is reported.
     */
    private fun checkSubscription() {
        if (isInternetAvailable(this)) {
            BillingManager(this)
        }
    }
}
