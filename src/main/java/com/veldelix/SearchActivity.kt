/*
 * Shows search results as a four-column grid of posts, fetched page by page from a server through
 * a shared Volley queue, with a music controller bar at the bottom and a subscription dialog in
 * the menu. A query comes from the launching intent or the toolbar SearchView and goes to
 * setRecyclerViewAdapter, which sends a request tagged with this activity; the response is parsed
 * into Post objects and handed to the adapter. Scrolling to the end calls loadMore for the next
 * page index, and the isLoading and isLoadMore flags keep requests from piling up. Player state is
 * shared through PostSingleton, and suggestions, loader hiding and player events arrive as local
 * broadcasts on a receiver that is registered in onCreate and unregistered in onDestroy.
 */
package com.veldelix

import android.annotation.SuppressLint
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
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Response
import com.veldelix.utils.RequestQueueSingleton
import com.veldelix.database.Post
import com.veldelix.googlepay.BillingManager
import com.veldelix.stringrequest.GetPostsBySearchRequest
import com.veldelix.utils.EndlessRecyclerViewScrollListener
import com.veldelix.utils.GetSuggestions
import com.veldelix.utils.GridSpacingItemDecoration
import com.veldelix.utils.PostSingleton
import com.veldelix.utils.SearchRecyclerViewAdapter
import com.veldelix.utils.SearchSuggestionsAdapter
import com.veldelix.utils.adFunction
import com.veldelix.utils.isInternetAvailable
import org.json.JSONArray
import java.util.Objects

/**
 * The paging fields below are shared by the scroll listener, the query listener, the response
 * callbacks and the broadcast receiver, all of which run on the main thread.
 */
class SearchActivity : AppCompatActivity() {
    private lateinit var searchView: SearchView
    private lateinit var adapter: SearchRecyclerViewAdapter
    private lateinit var bottomLoader: RelativeLayout
    var notify: TextView? = null
    /**
     * Set to false once a search reports no more results or an error, and set back to true on each
     * new submitted query; it only decides whether the bottom loader appears on scroll.
     */
    var isLoadMore = true
    /**
     * True from the moment a page request is sent until a non-empty page has been parsed, so
     * scroll events in between do not start another request.
     */
    var isLoading = false
    /**
     * Zero-based page number sent to the server; 0 is the first page of a query and loadMore adds
     * one for each later page.
     */
    private var indexLoad = 0
    private var query: String? = null
    /**
     * Accumulates every parsed page for the current query; page 0 replaces it with a new list.
     */
    private var posts: ArrayList<Post> = ArrayList()
    private lateinit var bottomLayout: RelativeLayout
    private lateinit var title: TextView
    private lateinit var author: TextView
    private var subscription: Dialog? = null

    /**
     * Sent with every request; it comes from the intent extra and is reset to "0" when the user
     * submits a new query.
     */
    private var type:String? = "0"

    /**
     * Derives a font scale from the screen width so text and the controller bar grow or shrink
     * with the device, then pushes the scaled density into the base context's display metrics.
     */
    private fun initFontScale() {
        val metrics = Resources.getSystem().displayMetrics
        // The scale is the screen width in dp divided by 411.4; for example 720 px at density 2 is
        // 360 dp, giving 360 / 411.4 ≈ 0.875.
        val fontScale = metrics.widthPixels / (411.4f * metrics.density)
        val configuration = resources.configuration
        configuration.fontScale = fontScale
        // Scaled density drives sp text sizing, so multiplying by the new font scale shrinks or
        // enlarges all sp text in the same proportion.
        metrics.scaledDensity = configuration.fontScale * metrics.density
        baseContext.applicationContext.createConfigurationContext(configuration)
        baseContext.resources.displayMetrics.setTo(metrics)
        var barHeight: Int
        val barDimension = resources.getDimension(R.dimen.dp50)
        barHeight = barDimension.toInt()
        // control play back up
        bottomLayout = findViewById(R.id.bottom_layout)
        bottomLayout.layoutParams.width = Resources.getSystem().displayMetrics.widthPixels
        // The bar keeps its dimension height times the font scale; a 150 px dimension at scale
        // 0.875 becomes 131 px after truncation.
        bottomLayout.layoutParams.height = (barHeight * fontScale).toInt()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)

        // Must run after setContentView because it looks up bottom_layout, and before any code
        // that shows that bar.
        initFontScale()

        // These extras must not be null, because setRecyclerViewAdapter asserts both query and
        // type as non-null when it builds a request.
        query = intent.getStringExtra("query")
        type = intent.getStringExtra("type")
        setTitle(intent.getStringExtra("title"))

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        title = findViewById(R.id.title_controller_layout)
        author = findViewById(R.id.author_controller_layout)

        val recyclerView: RecyclerView = findViewById(R.id.search_recycler)
        bottomLoader = findViewById(R.id.bottom_loader)

        notify = findViewById(R.id.notify)

        val space: Int
        val densityDpi: Int = Resources.getSystem().displayMetrics.densityDpi
        val sixteenthOfWidth = (0.0625 * (Resources.getSystem().displayMetrics.widthPixels))
        val spacing = sixteenthOfWidth / densityDpi
        val grid = 4
        space = spacing.toInt()
        // The decoration is given four columns so its spacing lines up with the four-span
        // GridLayoutManager below.
        recyclerView.addItemDecoration(GridSpacingItemDecoration(grid, space, false))

        adapter =
            SearchRecyclerViewAdapter(
                this
            )
        val manager = GridLayoutManager(applicationContext, 4)
        recyclerView.layoutManager = manager
        recyclerView.adapter = adapter
        // Loads page 0 of the query from the intent as soon as the screen opens.
        setRecyclerViewAdapter(query, indexLoad)

        recyclerView.addOnScrollListener(
            object : EndlessRecyclerViewScrollListener(manager) {
                // Runs when the scroll listener reaches the end of the list; without a connection
                // it only shows a toast and leaves the paging state untouched.
                override fun onLoadMore() {
                    if (isInternetAvailable(applicationContext)) {
                        val dem = manager.findLastVisibleItemPosition()
                        // The loader appears only when the last adapter item is visible and more
                        // results are still expected.
                        if (dem == adapter.itemCount - 1 && isLoadMore) {
                            bottomLoader.visibility = View.VISIBLE
                        }
                        // Requests at most one page at a time; the flag is cleared by the response
                        // listener after a non-empty page is parsed.
                        if (!isLoading) {
                            loadMore()
                            isLoading = true;
                        }
                    } else {
                        Toast.makeText(
                            applicationContext,
                            "Không có kết nối mạng",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            })


        // One receiver handles suggestion lists, end-of-results and request errors, and two player
        // events; it has to be registered before the first page request so an early end or error
        // broadcast is not missed.
        val intentFilter = IntentFilter("suggestion_list")
        intentFilter.addAction("search_hide_loader")
        intentFilter.addAction("search_error_request")
        intentFilter.addAction("controller_play_pause_from_notify")
        intentFilter.addAction("STOP_SERVICE")
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(broadcastReceiver, intentFilter)

        /// cập nhật giao diện controller layout
        if (PostSingleton.instance!!.audioTrack != null) {
            // When a track is already held in PostSingleton, the controller bar is shown with its
            // title and author so it matches the player's state.
            val title = findViewById<TextView>(R.id.title_controller_layout)
            val player_artist = findViewById<TextView>(R.id.author_controller_layout)

            title.text = PostSingleton.instance!!.audioTrack!!.title
            player_artist.text = PostSingleton.instance!!.audioTrack!!.author

            val controller = findViewById<ImageView>(R.id.controller_button)
            bottomLayout.visibility = View.VISIBLE
            // Icon convention used throughout: the pause icon while playing, the plain controller
            // icon while paused.
            if (!PostSingleton.instance!!.isPause) {
                controller.setImageResource(R.drawable.ic_music_player_controller_pause)
            } else {
                controller.setImageResource(R.drawable.ic_music_player_controller)
            }

        }

        // Ads and the subscription check both need the network, so neither runs when the device is
        // offline.
        if (isInternetAvailable(this)) {
            adFunction(this)
            checkSubscription()
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)

        val searchItem = menu.findItem(R.id.search)
        // searchView exists only from here on; getSuggestion and the suggestion branch of the
        // receiver both dereference it.
        searchView = searchItem.actionView as SearchView
        val searchManager = getSystemService(SEARCH_SERVICE) as SearchManager
        val searchableInfo = searchManager.getSearchableInfo(componentName)
        searchView.setSearchableInfo(searchableInfo)
        // Not iconified means the search field opens expanded and ready for typing.
        searchView.isIconified = false
        searchView.queryHint = resources.getString(R.string.query_hint)
        searchView.setOnQueryTextListener(
            object : SearchView.OnQueryTextListener {
                // Starts a fresh search by resetting all paging state, so that the first response
                // counts as page 0 and replaces posts instead of appending to them.
                override fun onQueryTextSubmit(query: String): Boolean {
                    searchView.clearFocus()
                    notify!!.visibility = View.GONE
                    bottomLoader.visibility = View.VISIBLE
                    isLoadMore = true
                    isLoading = false
                    indexLoad = 0
                    type = "0"
                    // later pages must use the new search text
                    this@SearchActivity.query = query
                    setTitleFunction(query)
                    // Clears the grid at once so results of the previous query are not shown while
                    // the new page loads.
                    adapter.resetRecyclerView()
                    // The previous search's requests still in flight are dropped with their responses.
                    RequestQueueSingleton.getInstance(applicationContext).cancelAll(this@SearchActivity)
                    // Requests page 0 of the new query; the receiver hides the loader again if the
                    // server reports no results.
                    setRecyclerViewAdapter(query, indexLoad)
                    bottomLoader.visibility = View.VISIBLE

                    return true
                }

                override fun onQueryTextChange(newText: String): Boolean {
                    // Asks for suggestions on every change of text; returning false keeps the
                    // SearchView's default handling.
                    GetSuggestions(applicationContext, newText)
                    return false
                }
            })

        searchView.setOnSuggestionListener(
            object : SearchView.OnSuggestionListener {
                override fun onSuggestionSelect(position: Int): Boolean {
                    return false
                }

                override fun onSuggestionClick(position: Int): Boolean {
                    val query = getSuggestion(position)
                    // Passing true submits the query, so a tapped suggestion follows the same
                    // reset path as onQueryTextSubmit.
                    searchView.setQuery(query, true)
                    return true
                }
            })
        return super.onCreateOptionsMenu(menu)
    }

    private fun setTitleFunction(title: String) {
        setTitle(title)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> onBackPressed()
            R.id.upgrade -> {
                // Subscription state, plan labels and prices are all read from this preferences
                // file, with the literals below used as defaults.
                val pref = getSharedPreferences("user_infor", MODE_PRIVATE)
                val isSubscription = pref.getBoolean("isSubscription", false)
                // Without a subscription a plan dialog is shown; with one, the Google Play
                // subscription page for the stored product is opened instead.
                if (!isSubscription) {
                    //thiet dat hien thi popup dialog
                    subscription = Dialog(this, R.style.subDialogTheme)
                    subscription!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
                    subscription!!.setContentView(R.layout.subscriptiondialogplay)
                    subscription!!.setCancelable(true)
                    subscription!!.show()
                    val membershipContent = subscription!!.findViewById<TextView>(R.id.membership_content1)
                    val semiyearContent = subscription!!.findViewById<TextView>(
                        R.id.membership_semiyear_content
                    )
                    val yearContent =
                        subscription!!.findViewById<TextView>(R.id.membership_year_content)
                    val month = subscription!!.findViewById<Button>(R.id.membership_monthly)
                    val semiyear = subscription!!.findViewById<Button>(R.id.membership_semiyearly)
                    val year = subscription!!.findViewById<Button>(R.id.membership_yearly)
                    // Each plan button hands its product id to BillingManager and closes the
                    // dialog.
                    month.setOnClickListener {
                        handleManagerAndUiReady("membership_monthly")
                        subscription!!.dismiss()
                    }
                    semiyear.setOnClickListener {
                        handleManagerAndUiReady("membership_semiyearly")
                        subscription!!.dismiss()
                    }
                    year.setOnClickListener {
                        handleManagerAndUiReady("membership_yearly")
                        subscription!!.dismiss()
                    }
                    // Button and description texts come from preferences when present, otherwise
                    // the built-in strings are used.
                    month.text = pref.getString("membership_monthly","Hội Viên Bạc: 30.000đ/tháng")
                    semiyear.text = pref.getString("membership_semiyearly","Hội Viên Vàng: 120.000đ/6 tháng")
                    year.text = pref.getString("membership_yearly","Hội Viên Kim Cương: 180.000đ/năm")
                    membershipContent!!.text = "❤️ Nghe truyện mọi lúc mọi nơi, không quảng cáo, nhanh hơn, mượt hơn chỉ với " + pref.getString("price_content","10.000đ/tháng.") + "❤️"
                    semiyearContent!!.text = pref.getString("saleoff1","SALE OFF 33% Chỉ còn 20.000đ/tháng.")
                    yearContent!!.text = pref.getString("saleoff2","SALE OFF 50% Chỉ còn 15.000đ/tháng.")
                }else{
                    // Falls back to the yearly product id when none was stored.
                    val productIdState = pref.getString("productId","membership_yearly")
                    try {
                        startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(
                                    "https://play.google.com/store/account/subscriptions?sku=$productIdState&package=$packageName")
                            )
                        )
                    } catch (e: ActivityNotFoundException) {
                        // Without an app that can open the link nothing happens beyond the printed
                        // trace.
                        e.printStackTrace()
                    }
                }
            }
        }
        // Both the home and upgrade cases also fall through to the superclass handler.
        return super.onOptionsItemSelected(item)
    }

    fun onSubscriptionBack(v: View?) {
        val editor = getSharedPreferences("user_infor", MODE_PRIVATE).edit()
        // Stores a time one day ahead: 24 * 60 * 60 * 1000 = 86,400,000 ms added to the current
        // time.
        editor.putLong("sub_time", System.currentTimeMillis() + 24 * 60 * 60 * 1000)
        editor.apply()
        // Assumes the plan dialog has already been created by the upgrade menu item.
        subscription!!.dismiss()
    }

    fun onSupportClick(view: View?) {
        val subject = resources.getString(R.string.email_subject)
        val intent = Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@app.example", null))
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        startActivity(Intent.createChooser(intent, null))
    }

    private fun getSuggestion(position: Int): String {
        // Reads the "query" column that the suggestion cursor built in the receiver defines.
        val cursor = searchView.suggestionsAdapter.getItem(position) as Cursor
        val index: Int = cursor.getColumnIndex("query")
        return cursor.getString(index)
    }

    private val broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == "suggestion_list") {
                // The "_id" column is required by Android's CursorAdapter, which the SearchView
                // suggestion adapter is based on.
                val columnNames = arrayOf("_id", "query")
                val cursor = MatrixCursor(columnNames)
                val bundle = intent.extras!!
                val stringArray = bundle.getStringArray("list")!!
                // Rows are built from element 1 onward, so element 0 of the received list never
                // appears as a suggestion; each row's _id is its array index.
                for (i in 1 until stringArray.size) {
                    cursor.addRow(arrayOf(i.toString(), stringArray[i]))
                }
                try {
                    searchView.setSuggestionsAdapter(
                        SearchSuggestionsAdapter(applicationContext, cursor)
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else if (intent.action == "search_hide_loader" || intent.action == "search_error_request") {
                // Both branches stop the loader and further load attempts; the "no results" notice
                // is shown only when the grid is still empty.
                if (adapter.itemCount > 0) {
                    bottomLoader.visibility = View.GONE
                    isLoadMore = false
                } else {
                    bottomLoader.visibility = View.GONE
                    isLoadMore = false
                    notify!!.visibility = View.VISIBLE
                }
            } else if (intent.action == "controller_play_pause_from_notify") {
                /////// cập nhật giap diện controller
                val controller = findViewById<ImageView>(R.id.controller_button)
                // Syncs the icon with the pause flag that the player side has already updated.
                if (PostSingleton.instance!!.isPause) {
                    controller.setImageResource(R.drawable.ic_music_player_controller)
                } else {
                    controller.setImageResource(R.drawable.ic_music_player_controller_pause)
                }
            }
            else if (intent.action == "STOP_SERVICE") {
                /////// cập nhật giap diện controller
                PostSingleton.instance!!.isPause = true
                // A stopped service is treated as paused, so the next controller tap takes the
                // not-running path in onControllerPlayer.
                val controller = findViewById<ImageView>(R.id.controller_button)
                controller.setImageResource(R.drawable.ic_music_player_controller)
            }
        }
    }

    fun loadMore() {
        // Advances the page before requesting, so each call fetches the page after the last one
        // requested.
        indexLoad += 1
        setRecyclerViewAdapter(query, indexLoad)
    }

    private fun setRecyclerViewAdapter(query: String?, index: Int) {
        val responseListener =
            Response.Listener<String> { response ->
                try {
                    // The literal "empty" means no more results; broadcasting search_hide_loader
                    // lets the receiver turn off paging and show the notice if nothing was found.
                    if (response == "empty") {
                        LocalBroadcastManager.getInstance(this@SearchActivity).sendBroadcast(Intent("search_hide_loader"))
                        bottomLoader.visibility = View.GONE
                    } else {
                        val jsonArray = JSONArray(response)
                        // Page 0 starts a new list so results of an earlier query are not mixed
                        // in.
                        if (index == 0) posts = ArrayList()
                        bottomLoader.visibility = View.GONE
                        for (i in 0 until jsonArray.length()) {
                            val post_id =
                                Objects.requireNonNull(jsonArray.getJSONObject(i).getString("ID")).toInt()
                            val post_title = jsonArray.getJSONObject(i).getString("post_title")
                            val author_name = jsonArray.getJSONObject(i).getString("author_name")
                            val post_content = jsonArray.getJSONObject(i).getString("post_content")
                            val terms = jsonArray.getJSONObject(i).getString("terms")
                            val thumbnail_link = jsonArray.getJSONObject(i).getString("thumbnail_link")
                            val poster_image = jsonArray.getJSONObject(i).getString("poster_image")
                            // Numeric fields arrive as strings and are converted here; a malformed
                            // value throws, the catch below prints it, and the adapter is not
                            // updated for this response.
                            val listeners_count = jsonArray.getJSONObject(i).getString("listeners_count").toInt()
                            val post_rating = jsonArray.getJSONObject(i).getString("post_rating").toFloat()
                            val rating_count = jsonArray.getJSONObject(i).getString("rating_count").toInt()
                            val links = jsonArray.getJSONObject(i).getString("links")
                            val soundcloud = jsonArray.getJSONObject(i).getString("soundcloud")
                            val number_of_chapter =
                                jsonArray.getJSONObject(i).getString("number_of_chapter").toInt()
                            val archive_link = jsonArray.getJSONObject(i).getString("archive_link")
                            val slug_title =
                                jsonArray.getJSONObject(i).getString("slug_title")
                            val full = jsonArray.getJSONObject(i).getString("full").toInt()
                            posts.add(
                                Post(
                                    post_id,
                                    post_title,
                                    author_name,
                                    post_content,
                                    terms,
                                    thumbnail_link,
                                    poster_image,
                                    listeners_count,
                                    post_rating,
                                    rating_count,
                                    links,
                                    soundcloud,
                                    0,
                                    number_of_chapter,
                                    archive_link,
                                    slug_title,
                                    full,
                                    "Audiobooks"
                                )
                            )
                        }
                        // Clearing the flag here lets the next scroll to the end request another
                        // page.
                        isLoading = false
                        // The adapter always receives the full accumulated list, not just the
                        // newly parsed page.
                        adapter.setPosts(posts)
                        bottomLoader.visibility = View.GONE
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        // A network or server error goes through the same receiver path as an empty result,
        // stopping further paging.
        val errorListener = Response.ErrorListener { LocalBroadcastManager.getInstance(this@SearchActivity).sendBroadcast(Intent("search_error_request"))
            bottomLoader.visibility = View.GONE }
        val pref = getSharedPreferences("user_infor", MODE_PRIVATE)
        // The unlocked preference is sent as "1000" when set and "0" otherwise.
        val unlocked = if(pref.getBoolean("unlocked",false)){ "1000" } else{ "0" }
        // The host comes from the "domain" preference, so the server can change without changing
        // this code.
        val url = "https://" + pref.getString("domain","stories.example") + "/vietnamese/android/bachtruyen_v4/get_posts_by_query.php"
        // Both the type and the query are asserted non-null here; a launching intent without them
        // fails at this point.
        val getPostsBySearchRequest = GetPostsBySearchRequest(
                url,
                type!!,
                query!!,
                index.toString(),
                unlocked,
                responseListener,
                errorListener
            )
        // Tagging with the activity lets onQueryTextSubmit cancel every request of the previous
        // search through cancelAll.
        getPostsBySearchRequest.setTag(this)
        val requestQueue = RequestQueueSingleton.getInstance(applicationContext)
        requestQueue.add(getPostsBySearchRequest)
    }

    override fun onBackPressed() {
        // The caller always receives RESULT_OK when this screen closes with back.
        setResult(RESULT_OK, null)
        super.onBackPressed()
    }

    public override fun onDestroy() {
        // Unregistering matches the registration in onCreate, so broadcasts no longer reach this
        // activity's views once it is gone.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver)
        super.onDestroy()
    }

    fun onControllerPlayer(view: View?) {
        //chuyen trang thai reverse
        val button = findViewById<ImageView>(R.id.controller_button)
        //kiem tra xem dich vu co hoat dong
        val dich_vu = resources.getString(R.string.player_server)
        // The service is matched by the class name stored in a string resource; when none is
        // running, the player screen is opened and playback is marked as started.
        if (!isPlayerServiceRunning(dich_vu)) {
            //Khai triển Intent
            val intent = Intent(this@SearchActivity, PlayerActivity::class.java)
            //Xử lý Intent
            startActivityForResult(intent, 1001)
            PostSingleton.instance!!.isPause = false
            startService(intent) ///khởi tạo 1 service với 1 intent
            /////// cập nhật giap diện controller
            button.setImageResource(R.drawable.ic_music_player_controller_pause)
        } else {
            // When the service is running, the tap flips the shared pause flag and the icon, and
            // "controller_play_pause" tells the player side to switch state.
            if (PostSingleton.instance!!.isPause) {
                /////// cập nhật giap diện controller
                button.setImageResource(R.drawable.ic_music_player_controller_pause)
                PostSingleton.instance!!.isPause = false
                LocalBroadcastManager.getInstance(this)
                    .sendBroadcast(Intent("controller_play_pause"))
            } else {
                /////// cập nhật giap diện controller
                button.setImageResource(R.drawable.ic_music_player_controller)
                PostSingleton.instance!!.isPause = true
                LocalBroadcastManager.getInstance(this)
                    .sendBroadcast(Intent("controller_play_pause"))
            }
        }
    }

    fun onPrevPlayer(view: View?) {
        // Previous and next only broadcast a request; this screen changes no state of its own.
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("prev_play"))
    }

    fun onNextPlayer(view: View?) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("next_play"))
    }

    /**
     * Opens the player with request code 1001, so onActivityResult refreshes the controller bar
     * when the player returns.
     */
    fun onLauncherActivityFromControllerLayout(view: View?) {
        //Khai triển Intent
        val intent = Intent(this@SearchActivity, PlayerActivity::class.java)
        //Xử lý intent
        startActivityForResult(intent, 1001)
    }

    ///callback activityResult
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful return from the player screen (request 1001) updates the bar, using
        // the track and pause flag now held in PostSingleton.
        if (requestCode == 1001) {
            if (resultCode == RESULT_OK) {
                if (PostSingleton.instance!!.audioTrack != null) {
                    //set view title audio track in single post static
                    title.text = PostSingleton.instance!!.audioTrack!!.title
                    author.text = PostSingleton.instance!!.audioTrack!!.author
                    val controller = findViewById<ImageView>(R.id.controller_button)
                    bottomLayout.visibility = View.VISIBLE
                    if (!PostSingleton.instance!!.isPause) {
                        controller.setImageResource(R.drawable.ic_music_player_controller_pause)
                    } else {
                        controller.setImageResource(R.drawable.ic_music_player_controller)
                    }
                }
            }
        }
    }

    private fun isPlayerServiceRunning(serviceClassName: String): Boolean {
        val activityManager =
            getSystemService(ACTIVITY_SERVICE) as ActivityManager
        // Compares each running service's class name with the given name and returns true at the
        // first match.
        for (runningServiceInfo in activityManager.getRunningServices(Int.MAX_VALUE)) {
            if (serviceClassName == runningServiceInfo.service.className) return true
        }
        return false
    }

    private fun handleManagerAndUiReady(productName: String) {
        // Only constructs a BillingManager for the chosen product; what follows is left to that
        // class.
        BillingManager(this, productName)
    }

    private fun checkSubscription() {
        // Repeats the connectivity check, so the manager is created only while the device is
        // online.
        if (isInternetAvailable(this)) {BillingManager(this)}
    }
}
