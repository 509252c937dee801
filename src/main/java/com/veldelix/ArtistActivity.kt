/*
 * Shows a one-column list of authors downloaded from a server as a JSON array, lets the user
 * filter it by name from the action bar search, and mirrors a music player in a bottom controller
 * bar. onCreate scales fonts, builds the list, starts the asynchronous load and registers a local
 * broadcast receiver, which onDestroy unregisters. Play/pause state lives in the shared
 * PostSingleton: the controller button flips its isPause flag and broadcasts, while the receiver
 * redraws the button when the flag is changed elsewhere. listAuthor keeps the full downloaded
 * list, and each search hands the adapter either it or a filtered copy.
 */
package com.veldelix

import android.app.ActivityManager
import android.app.SearchManager
import android.app.SearchableInfo
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.veldelix.utils.RequestQueueSingleton
import com.veldelix.database.author.Author
import com.veldelix.stringrequest.GetAuthorList
import com.veldelix.utils.AuthorRecyclerAdapter
import com.veldelix.utils.GridSpacingItemDecoration
import com.veldelix.utils.PostSingleton
import com.veldelix.utils.adFunction
import com.veldelix.utils.isInternetAvailable
import com.safedk.android.utils.Logger
import com.wang.avi.AVLoadingIndicatorView

import java.util.Locale

import org.json.JSONArray

class ArtistActivity : AppCompatActivity() {
    private lateinit var adapter: AuthorRecyclerAdapter

    /**
     * Full, unfiltered list filled once by the response listener; search always filters from it,
     * so it must never be replaced by a filtered result.
     */
    private val listAuthor = ArrayList<Author>()

    private lateinit var avLoadingIndicatorView: AVLoadingIndicatorView

    private lateinit var searchView: SearchView
    /**
     * Assigned in onCreate and read again in onActivityResult.
     */
    private lateinit var title: TextView
    private lateinit var author: TextView
    /**
     * Assigned inside initFontScale rather than in onCreate; onActivityResult relies on that
     * having run.
     */
    private lateinit var bottomLayout: RelativeLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_artist)
        // Must follow setContentView because initFontScale looks up bottom_layout in the inflated
        // layout.
        initFontScale()
        setSupportActionBar(findViewById(R.id.toolbar))
        // The toolbar was installed as the action bar on the line above, so the non-null assertion
        // holds here.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)


        val density = Resources.getSystem().displayMetrics.density
        val width = Resources.getSystem().displayMetrics.widthPixels.toDouble()
        // This is the width in dp times 0.0625. For example, 1080 px at density 2.625 gives about
        // 25.7, which toInt truncates below.
        val spaceDivider = width * 0.0625 / density

        val layoutManager = GridLayoutManager(applicationContext, 1)
        val recyclerView = findViewById<RecyclerView>(R.id.recycler)
        title = findViewById<TextView>(R.id.title_controller_layout)
        author = findViewById<TextView>(R.id.author_controller_layout)

        // One span with the truncated spacing, for example 25 px from the 25.7 traced above.
        recyclerView!!.addItemDecoration(
            GridSpacingItemDecoration(
                1,
                spaceDivider.toInt(),
                false
            )
        )
        recyclerView.layoutManager = layoutManager
        // Starts with no data; loadAuthorList fills it once the response arrives.
        adapter = AuthorRecyclerAdapter(this, null)
        recyclerView.adapter = adapter

        // Runs before avLoadingIndicatorView is assigned below; the network callbacks may use the
        // field because Volley delivers them later, but the offline branch may not.
        loadAuthorList()


        // Restores the bar only when a track is already loaded; isPause true shows the play icon,
        // false the pause icon, so the icon always names the next action.
        if (PostSingleton.getInstance().audioTrack != null) {
            val bottomlayout = findViewById<RelativeLayout>(R.id.bottom_layout)
            val title = findViewById<TextView>(R.id.title_controller_layout)
            val author = findViewById<TextView>(R.id.author_controller_layout)
            title.text = PostSingleton.getInstance().audioTrack!!.title
            author.text = PostSingleton.getInstance().audioTrack!!.author

            val button = findViewById<ImageView>(R.id.controller_button)
            bottomlayout!!.visibility = View.VISIBLE
            if (PostSingleton.getInstance().isPause) {
                button.setImageResource(R.drawable.ic_music_player_controller)
            } else {
                button.setImageResource(R.drawable.ic_music_player_controller_pause)
            }
        }

        // Both action strings must match the checks in the receiver exactly.
        val filter = IntentFilter("controller_play_pause_from_notify")
        filter.addAction("STOP_SERVICE")
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter)


        avLoadingIndicatorView = findViewById<AVLoadingIndicatorView>(R.id.avloading)

        adFunction(this, this)
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // Reports success with no data, so a caller waiting on this activity always sees RESULT_OK
        // on back.
        setResult(RESULT_OK, null)
        super.onBackPressed()
    }

    override fun onDestroy() {
        // Pairs with the registration in onCreate; without it the receiver would keep a reference
        // to this destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
        super.onDestroy()
    }

    /**
     * When the player service is not running, the button opens PlayerActivity with request 1001
     * instead of toggling; otherwise it flips isPause, swaps the icon and broadcasts.
     */
    fun onControllerPlayer(view: View) {
        val buttonControl = findViewById<ImageView>(R.id.controller_button)


        // Compared against the class names of running services, so the resource must hold the
        // service's full class name.
        val refServiceName = resources.getString(R.string.player_server)

        if (!isPlayerServiceRunning(refServiceName)) {
            startArtistActivityForResult(
                this,
                Intent(this, PlayerActivity::class.java),
                1001
            )

        } else {
            // The flag is written before the broadcast is sent, and the broadcast carries no
            // extras in either branch.
            if (PostSingleton.getInstance().isPause) {
                buttonControl.setImageResource(R.drawable.ic_music_player_controller_pause)
                PostSingleton.getInstance().isPause = false
                LocalBroadcastManager.getInstance(this)
                    .sendBroadcast(Intent("controller_play_pause"))
            } else {
                buttonControl.setImageResource(R.drawable.ic_music_player_controller)
                PostSingleton.getInstance().isPause = true
                LocalBroadcastManager.getInstance(this)
                    .sendBroadcast(Intent("controller_play_pause"))
            }
        }
    }

    /**
     * Sends a bare action; the bar's text and icon are not updated here.
     */
    fun onPrevPlayer(view: View) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("prev_play"))
    }

    fun onNextPlayer(view: View) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("next_play"))
    }

    fun onLauncherActivityFromControllerLayout(view: View) {
        startArtistActivityForResult(
            this,
            Intent(this, PlayerActivity::class.java),
            1001
        )

    }

    /**
     * 1001 is the request code used by both launches of PlayerActivity; the bar is refreshed only
     * on RESULT_OK with a track present.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1001) {
            if (resultCode == RESULT_OK && PostSingleton.getInstance().audioTrack != null) {
                title.text = PostSingleton.getInstance().audioTrack!!.title
                author.text = PostSingleton.getInstance().audioTrack!!.author
                val buttonControl = findViewById<ImageView>(R.id.controller_button)
                bottomLayout.visibility = View.VISIBLE
                if (PostSingleton.getInstance().isPause) {
                    buttonControl.setImageResource(R.drawable.ic_music_player_controller)
                } else {
                    buttonControl.setImageResource(R.drawable.ic_music_player_controller_pause)
                }
            }

        }
    }

    /**
     * Linear scan over every running service reported; since API 26 the system reports only this
     * app's own services to this call.
     */
    private fun isPlayerServiceRunning(serviceClassname: String): Boolean {
        val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (serviceInfo in manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClassname == serviceInfo.service.className) {
                return true
            }
        }
        return false
    }

    /**
     * The notify action only redraws the icon from the current isPause value, while STOP_SERVICE
     * forces isPause to true and shows the play icon.
     */
    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == "controller_play_pause_from_notify") {
                val playpauseButton = findViewById<ImageView>(R.id.controller_button)
                if (PostSingleton.getInstance().isPause) {
                    playpauseButton.setImageResource(R.drawable.ic_music_player_controller)
                } else {
                    playpauseButton.setImageResource(R.drawable.ic_music_player_controller_pause)
                }
            } else if (intent.action == "STOP_SERVICE") {
                PostSingleton.getInstance().isPause = true
                val button = findViewById<ImageView>(R.id.controller_button)
                button.setImageResource(R.drawable.ic_music_player_controller)
            }

        }
    }

    private fun loadAuthorList() {
        // When offline no request is made; the loading indicator gives way to the empty box, as on
        // a failed request.
        if (isInternetAvailable(applicationContext)) {
            // Falls back to a built-in default domain when none has been stored.
            val preferences = getSharedPreferences("user_infor", Context.MODE_PRIVATE)
            val domain = preferences.getString("domain", "stories-server.example")

            val authorListUrl =
                ("https://$domain/vietnamese/android/bachtruyen_v4/get_author_list.php")


            val responseListener: Response.Listener<String> =
                Response.Listener { response ->
                    try {
                        // Expects an array of objects with a name and a numeric type given as a
                        // string; a missing key or a type such as "x" throws into the catch. If
                        // the third item fails, the first two stay in listAuthor but the adapter
                        // is never given them.
                        val jObj: JSONArray = JSONArray(response)
                        var count = jObj.length()

                        for (i in 0 until count) {
                            var name: String = jObj.getJSONObject(i).getString("name")
                            var type: Int =
                                jObj.getJSONObject(i).getString("type").toInt()
                            listAuthor.add(Author(name, type))
                        }
                        // Passes listAuthor itself, so the adapter and the search filter share the
                        // same list.
                        adapter.loadAuthorList(listAuthor)
                        avLoadingIndicatorView.visibility = View.GONE
                    } catch (error: Exception) {
                        avLoadingIndicatorView.visibility = View.GONE
                        findViewById<ImageView>(R.id.box).visibility = View.VISIBLE
                    }
                }

            // Network and HTTP failures end in the same state as a parse failure: indicator
            // hidden, empty box shown.
            val errorListener: Response.ErrorListener = Response.ErrorListener { error ->
                avLoadingIndicatorView.visibility = View.GONE
                findViewById<ImageView>(R.id.box).visibility = View.VISIBLE
            }


            val request: StringRequest =
                GetAuthorList(authorListUrl, responseListener, errorListener)

            // One shared queue for the app, built from the application context so it does not hold
            // this activity.
            val queue = RequestQueueSingleton.getInstance(applicationContext)
            queue.add(request)
        } else {
            // Looks the indicator up by id because this branch runs synchronously from onCreate,
            // before avLoadingIndicatorView is assigned.
            findViewById<View>(R.id.avloading).visibility = View.GONE
            findViewById<ImageView>(R.id.box).visibility = View.VISIBLE
        }
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        // Get search menu item
        searchView = menu.findItem(R.id.search).actionView as SearchView


        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        // Null when this activity is not declared searchable in the manifest.
        val searchInfo: SearchableInfo? = searchManager.getSearchableInfo(componentName)
        searchView.setSearchableInfo(searchInfo)

        // Opens the search field expanded as soon as the menu is built.
        searchView.setIconified(false)


        searchView.queryHint = "Tên Tác Giả"



        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {

            // on below line we have created a method for text submit.
            override fun onQueryTextSubmit(query: String): Boolean {


                searchView.clearFocus()

                val intent = Intent(applicationContext, SearchActivity::class.java)
                intent.putExtra("title", query)
                val bundle = Bundle()
                bundle.putString("query", query)
                return true
            }

            // The trimmed text only decides between the full list and filtering; the containment
            // test below uses newText as typed, lowercased with Locale.ROOT.
            override fun onQueryTextChange(newText: String): Boolean {
                // trim characters up to and including space from both ends
                var startIndex = 0
                var endIndex = newText.length - 1
                var startFound = false
                // Example: for "  ab " startIndex moves to 2, then endIndex drops from 4 to 3,
                // giving "ab"; for "   " startIndex passes endIndex and the result is empty.
                while (startIndex <= endIndex) {
                    // Any character with code 32 or below counts as blank, so control characters
                    // are trimmed as well as spaces.
                    val isBlankChar = newText[if (!startFound) startIndex else endIndex].toInt() <= ' '.toInt()
                    if (!startFound) {
                        if (!isBlankChar) {
                            startFound = true
                        } else {
                            startIndex++
                        }
                    } else {
                        if (!isBlankChar) {
                            break
                        } else {
                            endIndex--
                        }
                    }
                }
                // An empty or all-blank query restores the complete list.
                if (newText.subSequence(startIndex, endIndex + 1).toString() == "") {
                    adapter.loadAuthorList(listAuthor)
                } else {
                    val filteredList = ArrayList<Author>()
                    for (item in listAuthor) {
                        // Names come from getString in the response listener, so entries loaded
                        // here are non-null.
                        if (item.name!!.lowercase(Locale.ROOT)
                                .contains(newText.lowercase(Locale.ROOT))
                        ) {
                            filteredList.add(item)
                        }
                    }


                    adapter.loadAuthorList(filteredList)
                }
                // Returning false leaves SearchView free to apply its default handling.
                return false
            }


        })

        searchView.setOnSuggestionListener(object : SearchView.OnSuggestionListener {
            override fun onSuggestionSelect(position: Int): Boolean {
                return false
            }

            // Returning true marks the click as handled, so SearchView skips its default action
            // for suggestions.
            override fun onSuggestionClick(position: Int): Boolean {


                return true
            }
        })

        return super.onCreateOptionsMenu(menu)
    }

    // scales fonts and the bottom controller relative to a 411.4dp reference width
    private fun initFontScale() {
        val systemDisplayMetrics: DisplayMetrics = Resources.getSystem().getDisplayMetrics()
        // Example: 720 px at density 2 gives 720 / 822.8, about 0.875; a 411.4 dp-wide screen
        // gives exactly 1.
        val scale = systemDisplayMetrics.widthPixels / (systemDisplayMetrics.density * 411.4F)
        val configuration: Configuration = this.resources.getConfiguration()
        configuration.fontScale = scale
        // Keeps sp units in step with the new font scale, since scaledDensity drives sp to px
        // conversion.
        systemDisplayMetrics.scaledDensity = (configuration.fontScale * systemDisplayMetrics.density)
        baseContext.applicationContext.createConfigurationContext(configuration)
        // Copies the adjusted metrics into this context's resources, so the dimension read next
        // already uses them.
        baseContext.resources.displayMetrics.setTo(systemDisplayMetrics)
        val barHeight = resources.getDimension(R.dimen.dp50).toInt()
        bottomLayout = findViewById(R.id.bottom_layout)
        bottomLayout.layoutParams.width = Resources.getSystem().getDisplayMetrics().widthPixels
        // Example: a 50 dp bar at density 2 is 100 px, times 0.875 gives 87 px.
        bottomLayout.layoutParams.height = (barHeight * scale).toInt()
    }

    companion object {
        /**
         * Launches through the given activity, so the result returns to its onActivityResult; a
         * null intent is ignored.
         */
        @JvmStatic
        fun startArtistActivityForResult(
            activity: ArtistActivity,
            intent: Intent?,
            requestCode: Int
        ) {
            // Logs a fixed line before every launch, including when the intent is null.
            Logger.d("SafeDK-Special|SafeDK: Call> Lcom/veldelix/ArtistActivity;->startActivityForResult(Landroid/content/Intent;I)V")
            if (intent == null) return

            activity.startActivityForResult(intent, requestCode)
        }
    }
}
