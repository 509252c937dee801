/*
 * Shows saved posts in a four-column grid, picking favorite, recent or downloaded items from the
 * integer "status" extra, and keeps a bottom player bar in step with playback state held in
 * PostSingleton. Post lists come from PostViewModel as LiveData and are pushed into
 * HistoryThumbRecyclerViewAdapter on each change. Player control goes out as local broadcasts, and
 * a receiver registered in onCreate and removed in onDestroy takes player and delete-progress
 * events back in. initFontScale must run after setContentView and before onActivityResult can
 * fire, because it is where the bottomLayout field gets assigned.
 */
package com.veldelix

import android.app.ActivityManager
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.veldelix.database.Post
import com.veldelix.database.PostViewModel
import com.veldelix.utils.GridSpacingItemDecoration
import com.veldelix.utils.HistoryThumbRecyclerViewAdapter
import com.veldelix.utils.PostSingleton
import com.veldelix.utils.adFunction
import com.veldelix.utils.isInternetAvailable

class FavoriteActivity : AppCompatActivity() {
    /**
     * Assigned only in initFontScale; onActivityResult reads this field, while the block in
     * onCreate uses its own local lookup of the same view.
     */
    private lateinit var bottomLayout: RelativeLayout
    lateinit var adapter: HistoryThumbRecyclerViewAdapter
    /**
     * Set in onCreate and read by onActivityResult to refresh the track text after PlayerActivity
     * returns.
     */
    private lateinit var title: TextView
    private lateinit var author: TextView
    /**
     * Flipped by onDelete and handed to the adapter each time, so the two stay in step.
     */
    private var deleteMode = false
    /**
     * Created only when a "show_waiting_delete_dialog" broadcast arrives.
     */
    private lateinit var waitingDialog: Dialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_favorite)
        // Needs the inflated layout, since it looks up bottom_layout and resizes it.
        initFontScale()
        val box: ImageView = findViewById(R.id.box)
        title = findViewById(R.id.title_controller_layout)
        author = findViewById(R.id.author_controller_layout)

        val status = intent.getIntExtra("status", 3)

        val titleTextView: TextView = findViewById(R.id.title)
        when(status) {
            1 -> {
                titleTextView.text = resources.getString(R.string.title_favorite)
            }
            2 -> {
                titleTextView.text = resources.getString(R.string.title_recent)
            }
            else -> {
                titleTextView.text = resources.getString(R.string.title_downloaded)
            }
        }


        val recyclerView: RecyclerView = findViewById(R.id.recycler)
        recyclerView.setHasFixedSize(true)


        // Screen width in inches (pixels divided by dots per inch) times 0.0625, truncated toward
        // zero by toInt.
        val margin: Int = (0.0625 * Resources.getSystem().displayMetrics.widthPixels /
                Resources.getSystem().displayMetrics.densityDpi).toInt()
        // The span count here must match the 4 columns of the GridLayoutManager below, or the
        // spacing will not line up with the cells.
        val divider = GridSpacingItemDecoration(4, margin, false)

        recyclerView.addItemDecoration(divider)

        val layoutManager = GridLayoutManager(this.applicationContext, 4)
        recyclerView.layoutManager = layoutManager

        adapter = HistoryThumbRecyclerViewAdapter(this)
        recyclerView.adapter = adapter


        val postViewModel = ViewModelProvider(this).get(PostViewModel::class.java)
        val posts: LiveData<List<Post>> = postViewModel.getAllSavePosts(status)
        // Runs on each change in the list; an empty list shows the box placeholder and still
        // clears the adapter.
        posts.observe(this, Observer { savedPosts ->
            if (savedPosts.isEmpty())
                box.visibility = View.VISIBLE
            else {
                box.visibility = View.GONE
            }
            adapter.setPosts(savedPosts)
        })


        // These four actions are exactly the ones the receiver's when block handles.
        val filter = IntentFilter("controller_play_pause_from_notify")
        filter.addAction("STOP_SERVICE")
        filter.addAction("show_waiting_delete_dialog")
        filter.addAction("hide_waiting_delete_dialog")
        LocalBroadcastManager.getInstance(this).registerReceiver(
            receiver, filter
        )

        // The bar is only filled and shown when a track is already loaded; otherwise it stays in
        // its layout default state.
        if (PostSingleton.getInstance().audioTrack != null) {
            val bottomLayout: RelativeLayout = findViewById(R.id.bottom_layout)

            val title: TextView = findViewById(R.id.title_controller_layout)
            val author: TextView = findViewById(R.id.author_controller_layout)
            title.text = PostSingleton.getInstance().audioTrack!!.title
            author.text = PostSingleton.getInstance().audioTrack!!.author
            val controllerButton: ImageView = findViewById(R.id.controller_button)
            bottomLayout.visibility = View.VISIBLE
            // A paused state shows the play icon and a playing state shows the pause icon, the
            // same mapping used in the receiver and onActivityResult.
            if (PostSingleton.getInstance().isPause) {
                controllerButton.setImageResource(R.drawable.ic_music_player_controller)
            } else {
                controllerButton.setImageResource(R.drawable.ic_music_player_controller_pause)
            }
        }

        if (this.isInternetAvailable()) {
            this.adFunction(this)
        }
    }

    override fun onBackPressed() {
        // The result is set before super so the caller gets RESULT_OK when this activity finishes.
        setResult(RESULT_OK, null)
        super.onBackPressed()
    }

    override fun onDestroy() {
        // Matches the registration in onCreate so the receiver does not outlive the activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
        super.onDestroy()
    }

    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when(intent.action) {
                "controller_play_pause_from_notify" -> {
                    val controllerButton: ImageView = findViewById(R.id.controller_button)
                    if (PostSingleton.getInstance().isPause) {
                        controllerButton.setImageResource(R.drawable.ic_music_player_controller)
                    } else {
                        controllerButton.setImageResource(R.drawable.ic_music_player_controller_pause)
                    }
                }
                "STOP_SERVICE" -> {
                    // Marks the shared state as paused so later taps and refreshes show the play
                    // icon.
                    PostSingleton.getInstance().isPause = true
                    val controllerButton: ImageView = findViewById(R.id.controller_button)
                    controllerButton.setImageResource(R.drawable.ic_music_player_controller)
                }
                "show_waiting_delete_dialog" -> {
                    // Each show action builds a new Dialog and replaces the reference, so a
                    // dialog still shown from an earlier delete is closed first.
                    if (this@FavoriteActivity::waitingDialog.isInitialized) this@FavoriteActivity.waitingDialog.dismiss()
                    this@FavoriteActivity.waitingDialog =
                        Dialog(this@FavoriteActivity, android.R.style.Theme_Translucent_NoTitleBar)
                    this@FavoriteActivity.waitingDialog.setContentView(R.layout.progressbar_delete_screen)
                    this@FavoriteActivity.waitingDialog.show()
                }
                "hide_waiting_delete_dialog" -> {
                    // Dismisses whichever dialog the last show action created.
                    this@FavoriteActivity.waitingDialog.dismiss()
                }
            }
        }
    }

    /**
     * When the player service is not running, opens PlayerActivity instead; otherwise flips
     * isPause, swaps the icon and broadcasts "controller_play_pause", updating the shared flag
     * before the broadcast goes out.
     */
    fun onControllerPlayer(view: View) {
        val controllerButton: ImageView = findViewById(R.id.controller_button)

        val serviceClassname = resources.getString(R.string.player_server)
        // The service class name comes from a string resource and is matched exactly against each
        // running service's class name.
        if (!isPlayerServiceRunning(serviceClassname)) {
            val intent = Intent(this, PlayerActivity::class.java)
            startActivityForResult(intent, 1001)
        } else {
            if (PostSingleton.getInstance().isPause) {
                controllerButton.setImageResource(R.drawable.ic_music_player_controller_pause)
                PostSingleton.getInstance().isPause = false
                LocalBroadcastManager.getInstance(this).sendBroadcast(
                    Intent("controller_play_pause")
                )
            } else {
                controllerButton.setImageResource(R.drawable.ic_music_player_controller)
                PostSingleton.getInstance().isPause = true
                LocalBroadcastManager.getInstance(this).sendBroadcast(
                    Intent("controller_play_pause")
                )
            }
        }
    }

    fun onPrevPlayer(view: View) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(
            Intent("prev_play")
        )
    }

    fun onNextPlayer(view: View) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(
            Intent("next_play")
        )
    }

    /**
     * Uses the same request code 1001 as onControllerPlayer, so onActivityResult refreshes the bar
     * after either path.
     */
    fun onLauncherActivityFromControllerLayout(view: View) {
        val intent = Intent(this, PlayerActivity::class.java)
        startActivityForResult(intent, 1001)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a RESULT_OK from request 1001 with a loaded track refreshes the bar; any other
        // result leaves it as it was.
        if (requestCode == 1001) {
            if (resultCode == RESULT_OK) {
                if (PostSingleton.getInstance().audioTrack != null) {
                    this.title.text = PostSingleton.getInstance().audioTrack!!.title
                    this.author.text = PostSingleton.getInstance().audioTrack!!.author

                    val controllerButton: ImageView = findViewById(R.id.controller_button)
                    // Uses the field assigned in initFontScale, which makes the bar visible even
                    // if onCreate found no track.
                    bottomLayout.visibility = View.VISIBLE
                    if (PostSingleton.getInstance().isPause) {
                        controllerButton.setImageResource(R.drawable.ic_music_player_controller)
                    } else {
                        controllerButton.setImageResource(R.drawable.ic_music_player_controller_pause)
                    }
                }

            }
        }
    }

    // Scales fonts and the player bar relative to a 411.4dp wide reference screen
    private fun initFontScale() {

        val displayMetrics: DisplayMetrics = Resources.getSystem().displayMetrics
        // For example, 720 px wide at density 2.0 gives 720 / (2.0 × 411.4) ≈ 0.875, so text
        // shrinks on narrower screens and grows on wider ones.
        val fontScale = displayMetrics.widthPixels / (displayMetrics.density * 411.4f)
        val configuration: Configuration = this.resources.configuration
        configuration.fontScale = fontScale

        // Keeps sp units consistent with the new fontScale, since scaledDensity is what converts
        // sp to pixels.
        displayMetrics.scaledDensity = displayMetrics.density * configuration.fontScale
        baseContext.applicationContext.createConfigurationContext(configuration)
        // The metrics object came from Resources.getSystem() and was changed in place; setTo
        // copies those values into this context's resources.
        baseContext.resources.displayMetrics.setTo(displayMetrics)

        // With a 50dp dimension at density 2.0 (100 px) and fontScale 0.875, the bar height
        // becomes 87 px after truncation.
        val barHeight = this.resources.getDimension(R.dimen.dp50).toInt()
        bottomLayout = findViewById(R.id.bottom_layout)
        // Stretches the bar to the full physical screen width in pixels.
        bottomLayout.layoutParams.width = Resources.getSystem().displayMetrics.widthPixels
        bottomLayout.layoutParams.height = (barHeight * fontScale).toInt()
    }

    private fun isPlayerServiceRunning(serviceClassname: String): Boolean {
        val activityManager = this.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Integer.MAX_VALUE asks for the full list without a count limit; the loop returns true on
        // the first class name match.
        for (runningServiceInfo in activityManager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClassname == runningServiceInfo.service.className)
                return  true
        }
        return  false
    }

    /**
     * Routes through onBackPressed so the RESULT_OK result is also set on this path.
     */
    fun onBackPress(view: View) {
        onBackPressed()
    }

    fun onDelete(view: View) {
        val deleteTextView = findViewById<TextView>(R.id.deleteTextView)
        // Toggles delete mode: the button label switches between its two fixed strings and the
        // adapter gets the new mode, so tapping twice returns to normal browsing.
        if (deleteMode) {
            deleteMode = false
            deleteTextView.text = "Xóa Truyện"
            adapter.onControllerClear(deleteMode)
        } else {
            deleteMode = true
            deleteTextView.text = "Xong"
            adapter.onControllerClear(deleteMode)
        }
    }


}
