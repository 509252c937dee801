/*
 * Shows a two-column grid of channels fetched from a server, plus a bottom mini-player bar that
 * reflects and controls playback state kept in PostSingleton. onCreate scales fonts and the bar to
 * the screen width, fills the bar when a track exists, starts the channel request and registers a
 * local receiver that keeps the play/pause icon in step with outside events. The bar's buttons
 * either open PlayerActivity with request code 1001 or send local broadcasts for play/pause,
 * previous and next. Returning from PlayerActivity with RESULT_OK refreshes the bar, and the
 * receiver registered in onCreate is unregistered in onDestroy.
 */
package com.veldelix

import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Resources
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Response
import com.veldelix.utils.RequestQueueSingleton
import com.veldelix.stringrequest.GetChannelList
import com.veldelix.utils.adFunction
import com.veldelix.utils.Channel
import com.veldelix.utils.ChannelRecyclerAdapter
import com.veldelix.utils.GridSpacingItemDecoration
import com.veldelix.utils.PostSingleton
import com.safedk.android.utils.Logger

import java.util.ArrayList

import org.json.JSONArray

class ChannelActivity : AppCompatActivity() {
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: ChannelRecyclerAdapter
    private lateinit var bottomLoader: RelativeLayout

    private lateinit var title: TextView
    private lateinit var author: TextView
    private lateinit var bottomLayout: RelativeLayout

    /**
     * Only the two actions listed in the filter built in onCreate reach this receiver. The icon
     * shows the play glyph when isPause is true and the pause glyph otherwise.
     */
    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == "controller_play_pause_from_notify") {
                val controllerButton: ImageView = findViewById(R.id.controller_button)
                if (PostSingleton.getInstance().isPause) {
                    controllerButton.setImageResource(R.drawable.ic_music_player_controller)
                } else {
                    controllerButton.setImageResource(R.drawable.ic_music_player_controller_pause)
                }
            } else if (intent.action == "STOP_SERVICE") {
                // A stop means nothing is playing, so the shared flag is forced to paused before
                // the play icon is shown. The next tap on the bar then starts from a paused state.
                PostSingleton.getInstance().isPause = true
                val controllerButton: ImageView = findViewById(R.id.controller_button)
                controllerButton.setImageResource(R.drawable.ic_music_player_controller)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_channel)
        // This call must come after setContentView, because initFontScale looks up the bottom bar
        // view.
        initFontScale()

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        actionBar!!.setDisplayHomeAsUpEnabled(true)

        title = findViewById(R.id.title_controller_layout)
        author = findViewById(R.id.author_controller_layout)
        // With no current track the bar is left as the layout declares it. Otherwise it is filled
        // in and shown, with the icon matching isPause.
        if (PostSingleton.getInstance().audioTrack != null) {
            val bottomLayout = findViewById<RelativeLayout>(R.id.bottom_layout)

            val audioTitle = findViewById<TextView>(R.id.title_controller_layout)
            val audioAuthor = findViewById<TextView>(R.id.author_controller_layout)

            audioTitle.text = PostSingleton.getInstance().audioTrack!!.title
            audioAuthor.text = PostSingleton.getInstance().audioTrack!!.author
            val controllerButton: ImageView = findViewById(R.id.controller_button)
            bottomLayout.visibility = View.VISIBLE
            if (PostSingleton.getInstance().isPause) {
                controllerButton.setImageResource(R.drawable.ic_music_player_controller)
            } else {
                controllerButton.setImageResource(R.drawable.ic_music_player_controller_pause)
            }
        }

        val layoutManager = GridLayoutManager(applicationContext, 2)
        recyclerView = findViewById(R.id.channel_recycler)
        bottomLoader = findViewById(R.id.bottom_loader)

        // The spacing is one sixteenth of the screen width in pixels, divided by the density in
        // dots per inch. It is truncated to an integer before being given to the two-column
        // decoration.
        val hpx: Double = 0.0625 * Resources.getSystem().displayMetrics.widthPixels
        val dpx = hpx / Resources.getSystem().displayMetrics.densityDpi.toDouble()
        recyclerView.addItemDecoration(
            GridSpacingItemDecoration(2, dpx.toInt(), false)
        )

        recyclerView.layoutManager = layoutManager

        setChannelViewAdapter()

        val intentFilter = IntentFilter("controller_play_pause_from_notify")
        intentFilter.addAction("STOP_SERVICE")

        // The receiver is registered here and unregistered in onDestroy, so it lives exactly as
        // long as the activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter)
        adFunction(this@ChannelActivity, this)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // Reports RESULT_OK to the activity that started this one, both for the back key and for
        // the toolbar home button.
        setResult(RESULT_OK, null)
        super.onBackPressed()
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
        super.onDestroy()
    }

    private fun setChannelViewAdapter() {
        val responseListener = Response.Listener<String> { response ->
            try {
                // Expects an array of objects, each with string fields name and slug. Malformed
                // JSON or any missing field falls into the catch, which shows the empty box
                // instead of a partial list.
                val channelArray = JSONArray(response)
                val channelList: ArrayList<Channel> = ArrayList<Channel>()
                bottomLoader.visibility = View.GONE
                for (i in 0 until channelArray.length()) {
                    val channelName = channelArray.getJSONObject(i).getString("name")
                    val channelSlug = channelArray.getJSONObject(i).getString("slug")
                    channelList.add(Channel(channelName, channelSlug))
                }

                adapter = ChannelRecyclerAdapter(this@ChannelActivity, channelList)
                recyclerView.adapter = adapter
                bottomLoader.visibility = View.GONE
            } catch (e: Exception) {
                val boxImageView = findViewById<ImageView>(R.id.box)
                boxImageView.visibility = View.VISIBLE
                bottomLoader.visibility = View.GONE
            }
        }

        // Network and server errors take the same path as a parse failure: the box image is shown
        // and the loader is hidden.
        val errorListener = Response.ErrorListener { error ->
            val boxImageView = findViewById<ImageView>(R.id.box)
            boxImageView.visibility = View.VISIBLE
            bottomLoader.visibility = View.GONE
        }

        val sharedPreferences = this.getSharedPreferences("user_infor", Context.MODE_PRIVATE)
        val isPremiumUser = sharedPreferences.getBoolean("unlocked", false)
        // The stored unlocked flag becomes the request's second argument: 1000 for unlocked users,
        // 1 otherwise.
        val isUnlockedValue = if (isPremiumUser) "1000" else "1"
        // The host comes from saved preferences, with a built-in fallback when none is stored.
        val domain = sharedPreferences.getString("domain", "nghetruyenxyz.com")
        val url =
            "https://" + domain + "/vietnamese/android/bachtruyen_v4/get_channel_request_v2.php"
        val getChannelRequest = GetChannelList(
            url,
            isUnlockedValue,
            responseListener,
            errorListener
        )
        val queue = RequestQueueSingleton.getInstance(applicationContext);
        // The listeners defined above run when the queue delivers the response or the error.
        queue.add<String>(getChannelRequest)
    }

    fun onControllerPlayer(view: View) {
        val controllerButton: ImageView = findViewById(R.id.controller_button)
        val playerServiceName: String = resources.getString(R.string.player_server)
        // With no player service running there is nothing to toggle, so the tap opens
        // PlayerActivity instead. Its result comes back to onActivityResult under code 1001.
        if (!isPlayerServiceRunning(playerServiceName)) {
            startChannelActivityForResult(
                this, Intent(this, PlayerActivity::class.java), 1001
            )
        } else {
            // Both branches flip the shared flag and send the same controller_play_pause
            // broadcast. The icon is set to the new state, so pausing shows the play glyph.
            if (PostSingleton.getInstance().isPause) {
                controllerButton.setImageResource(R.drawable.ic_music_player_controller_pause)
                PostSingleton.getInstance().isPause = false
                LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("controller_play_pause"))
            } else {
                controllerButton.setImageResource(R.drawable.ic_music_player_controller)
                PostSingleton.getInstance().isPause = true
                LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("controller_play_pause"))
            }
        }
    }

    fun onPrevPlayer(view: View) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("prev_play"))
    }

    fun onNextPlayer(view: View) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("next_play"))
    }

    fun onLauncherActivityFromControllerLayout(view: View) {
        startChannelActivityForResult(
            this, Intent(this, PlayerActivity::class.java), 1001
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only a RESULT_OK return from PlayerActivity refreshes the bar; any other request code or
        // result leaves it unchanged.
        if (requestCode == 1001 && resultCode == RESULT_OK) {
            if (PostSingleton.getInstance().audioTrack != null) {
                val bottomLayout = findViewById<RelativeLayout>(R.id.bottom_layout)
                title.text = PostSingleton.getInstance().audioTrack!!.title
                author.text = PostSingleton.getInstance().audioTrack!!.author

                val controllerButton: ImageView = findViewById(R.id.controller_button)
                bottomLayout.visibility = View.VISIBLE
                if (PostSingleton.getInstance().isPause) {
                    controllerButton.setImageResource(R.drawable.ic_music_player_controller)
                } else {
                    controllerButton.setImageResource(R.drawable.ic_music_player_controller_pause)
                }
            }
        }
    }

    private fun isPlayerServiceRunning(serviceClassname: String): Boolean {
        val manager =
            getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Scans every running service the system reports and compares each class name with the
        // string resource passed in. Returns false when none match.
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClassname == service.service.className) {
                return true
            }
        }
        return false
    }
    private fun initFontScale() {
        val metrics = Resources.getSystem().displayMetrics
        val standardWidth = 411.4f
        // Fonts are scaled by how far the screen's width in dp differs from 411.4 dp. For example,
        // 720 px at density 2 gives 720 / 822.8, about 0.875.
        val fontScale = metrics.widthPixels / (metrics.density * standardWidth)
        val configuration = resources.configuration
        configuration.fontScale = fontScale
        // The scaled density is rewritten on the system metrics and then copied into this
        // context's metrics, so text sizes follow the new scale.
        metrics.scaledDensity = configuration.fontScale * metrics.density
        baseContext.applicationContext.createConfigurationContext(configuration)
        val dm = baseContext.resources.displayMetrics
        dm.setTo(metrics)

        val standardBottomBarHeight = resources.getDimension(R.dimen.dp50).toInt()
        bottomLayout = findViewById(R.id.bottom_layout)
        bottomLayout.layoutParams.width = Resources.getSystem().displayMetrics.widthPixels
        // The bar spans the full screen width, and its height is the dp50 dimension times the font
        // scale. A 100 px height at scale 0.875 becomes 87.
        bottomLayout.layoutParams.height =
            (standardBottomBarHeight * fontScale).toInt()
    }

    companion object {
        // Logs the call through SafeDK before starting the activity; a null intent is ignored.
        @JvmStatic
        fun startChannelActivityForResult(
            activity: ChannelActivity,
            intent: Intent?,
            requestCode: Int
        ) {
            Logger.d("SafeDK-Special|SafeDK: Call> Lcom/veldelix/ChannelActivity;->startActivityForResult(Landroid/content/Intent;I)V")
            if (intent == null) {
                return
            }
            // The result returns through onActivityResult, which acts only on request code 1001.
            activity.startActivityForResult(intent, requestCode)
        }
    }
}
