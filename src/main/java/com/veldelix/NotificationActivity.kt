/*
 * Lists the posts returned by getAllSavePosts(4) in a one-column list where a left or right swipe
 * hands the item to the adapter for deletion, and shows a mini player bar when PostSingleton holds
 * an audio track. The bar, its buttons and the local broadcasts share play/pause state through
 * PostSingleton.instance.isPause. Button taps flip that flag and broadcast
 * "controller_play_pause", while the receiver redraws the button on
 * "controller_play_pause_from_notify" and forces the paused state on "STOP_SERVICE". The receiver
 * is registered in onCreate and unregistered in onDestroy. PlayerActivity is opened with request
 * code 1001, and a RESULT_OK return refreshes the bar.
 */
package com.veldelix

import android.app.Activity
import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import com.veldelix.database.Post
import com.veldelix.database.PostViewModel
import com.veldelix.utils.adFunction
import com.veldelix.utils.NotificationAdapter
import com.veldelix.utils.PostSingleton

class NotificationActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate before the observer and the swipe callback can run, which is why both
     * use it with !!.
     */
    private var adapter: NotificationAdapter? = null
    private var title: TextView? = null
    private var author: TextView? = null
    /**
     * Assigned inside initFontScale, not in onCreate directly.
     */
    private lateinit var bottomLayout: RelativeLayout
    private var box : ImageView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification)
        // Must stay after setContentView, because initFontScale finds bottom_layout and stores it
        // in a non-null lateinit field; earlier, findViewById returns null and the assignment
        // fails.
        initFontScale()
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        // The toolbar was installed on the previous line, so supportActionBar is non-null here.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        val pref: SharedPreferences = getSharedPreferences("user_infor", MODE_PRIVATE)
        val recyclerView = findViewById<RecyclerView>(R.id.recycler)
        title = findViewById(R.id.title_controller_layout)
        author = findViewById(R.id.author_controller_layout)
        box = findViewById(R.id.box)
        // A span count of 1 makes the grid a single column.
        recyclerView.layoutManager = GridLayoutManager(applicationContext, 1)
        adapter = NotificationAdapter(this)
        recyclerView.adapter = adapter
        val model = ViewModelProvider(this).get(PostViewModel::class.java)
        // Observed with this activity as lifecycle owner, so updates arrive only while it is
        // started and the observer is dropped when it is destroyed.
        val allSavedPosts: LiveData<List<Post>> = model.getAllSavePosts(4)
        allSavedPosts.observe(this, Observer{ posts ->
            // Show the saved posts, or the empty box when there are none.
            if (posts.isNotEmpty()) {
                box!!.visibility = View.GONE
                adapter!!.setPosts(posts)
            }
            else {
                // The adapter is not cleared on an empty list, so it keeps whatever list it was
                // last given behind the box.
                box!!.visibility = View.VISIBLE
            }
        })
        // Drag flags are 0, so items cannot be dragged, and either horizontal swipe counts.
        val swipeToDeleteCallback: ItemTouchHelper.SimpleCallback =
            object : ItemTouchHelper.SimpleCallback(
                0,
                ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
            ) {
                override fun onMove(
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder,
                    target: RecyclerView.ViewHolder
                ): Boolean {
                    // With dragging disabled there is no reordering to accept.
                    return false
                }

                override fun isItemViewSwipeEnabled(): Boolean {
                    return true
                }

                override fun onSwiped(
                    viewHolder: RecyclerView.ViewHolder,
                    direction: Int
                ) {
                    // The position is read when the swipe finishes, and removing the item is left
                    // entirely to NotificationAdapter.deleteItem.
                    val position = viewHolder.adapterPosition
                    adapter!!.deleteItem(position)
                }
            }
        val itemTouchHelper = ItemTouchHelper(swipeToDeleteCallback)
        itemTouchHelper.attachToRecyclerView(recyclerView)
        // Both actions on this filter are handled by receiver below.
        val intentFilter = IntentFilter("controller_play_pause_from_notify")
        intentFilter.addAction("STOP_SERVICE")
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter)
        // Without a track the bar keeps its layout default. With one, a paused state shows
        // ic_music_player_controller and a playing state shows the pause drawable, the same
        // mapping used in the receiver and in onActivityResult.
        if (PostSingleton.instance.audioTrack != null) {
            val bottomLayout = findViewById<RelativeLayout>(R.id.bottom_layout)
            title = findViewById(R.id.title_controller_layout)
            author = findViewById(R.id.author_controller_layout)
            title?.text = PostSingleton.instance.audioTrack!!.title
            author?.text = PostSingleton.instance.audioTrack!!.author
            val playController = findViewById<ImageView>(R.id.controller_button)
            bottomLayout.visibility = View.VISIBLE
            if (PostSingleton.instance.isPause)
                playController.setImageResource(R.drawable.ic_music_player_controller)
            else
                playController.setImageResource(R.drawable.ic_music_player_controller_pause)
        }
        val editor: SharedPreferences.Editor = pref.edit()
        // Each time this screen opens, the "notification" value in "user_infor" is reset to 0.
        editor.putInt("notification", 0)
        editor.apply()
        adFunction(this, this)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // handle arrow click here
        if (item.itemId == android.R.id.home) {
            onBackPressed() // close this activity and return to the previous activity (if there is any)
        }
        // Home is handled by onBackPressed, and the super result is still returned for every item.
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // RESULT_OK with no data reports a normal close to a caller that started this screen for a
        // result.
        setResult(Activity.RESULT_OK, null)
        super.onBackPressed()
    }

    /**
     * As a property initializer this runs during construction, so the receiver already exists when
     * onCreate registers it.
     */
    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == "controller_play_pause_from_notify") {
                val playController = findViewById<ImageView>(R.id.controller_button)
                if (PostSingleton.instance.isPause)
                    playController.setImageResource(R.drawable.ic_music_player_controller)
                else
                    playController.setImageResource(R.drawable.ic_music_player_controller_pause)
            }
            else if (intent.action == "STOP_SERVICE") {
                // STOP_SERVICE always leaves the shared state paused, whatever it was before.
                PostSingleton.instance.isPause = true
                val playController = findViewById<ImageView>(R.id.controller_button)
                playController.setImageResource(R.drawable.ic_music_player_controller)
            }
        }
    }

    override fun onDestroy() {
        // Pairs with the registration in onCreate, so LocalBroadcastManager holds no reference to
        // this activity after it is destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
        super.onDestroy()
    }

    fun onControllerPlayer(view: View) {
        val controllerPlay : ImageView = findViewById(R.id.controller_button)
        val serviceName = resources.getString(R.string.player_server)
        // The service name comes from the player_server string and is compared with the class
        // names of running services. If none matches, PlayerActivity opens instead of toggling,
        // and the bar is updated on return through onActivityResult.
        if (!isPlayerServiceRunning(serviceName)) {
            startActivityForResult(Intent(this, PlayerActivity::class.java), 1001)
        }
        else {
            // The flag is flipped before the broadcast, and both branches send the same action, so
            // whoever receives "controller_play_pause" has to read isPause to know the new state.
            if (PostSingleton.instance.isPause) {
                controllerPlay.setImageResource(R.drawable.ic_music_player_controller_pause)
                PostSingleton.instance.isPause = false
                LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("controller_play_pause"))
            }
            else {
                controllerPlay.setImageResource(R.drawable.ic_music_player_controller)
                PostSingleton.instance.isPause = true
                LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("controller_play_pause"))
            }

        }
    }

    fun onPrevPlayer(view: View) {
        // Only a broadcast is sent, and the bar is not changed here.
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("prev_play"))
    }

    fun onNextPlayer(view: View) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("next_play"))
    }

    fun onLauncherActivityFromControllerLayout(view: View) {
        startActivityForResult(Intent(this, PlayerActivity::class.java), 1001)

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the player request with RESULT_OK refreshes the bar; title and author were found in
        // onCreate, so the !! holds.
        if (requestCode == 1001) {
            if (resultCode == Activity.RESULT_OK) {
                if (PostSingleton.instance.audioTrack != null) {
                    val bottomLayout = findViewById<RelativeLayout>(R.id.bottom_layout)
                    title!!.text = PostSingleton.instance.audioTrack!!.title
                    author!!.text = PostSingleton.instance.audioTrack!!.author
                    val playController = findViewById<ImageView>(R.id.controller_button)
                    bottomLayout.visibility = View.VISIBLE
                    if (PostSingleton.instance.isPause)
                        playController.setImageResource(R.drawable.ic_music_player_controller)
                    else
                        playController.setImageResource(R.drawable.ic_music_player_controller_pause)
                }
            }
        }
    }

    private fun initFontScale() {
        val metrics: DisplayMetrics = Resources.getSystem().displayMetrics
        // This is the screen width in dp divided by 411.4. For example, 1080 px at density 2.625
        // is 411.4 dp, giving 1.0, and 720 px at density 2.0 is 360 dp, giving about 0.875.
        val scale = metrics.widthPixels / (metrics.density * 411.4f)
        val configuration: Configuration = resources.configuration
        configuration.fontScale = scale
        // Tying scaledDensity to the new fontScale makes sp sizes follow the width scale.
        metrics.scaledDensity = configuration.fontScale * metrics.density
        baseContext.applicationContext.createConfigurationContext(configuration)
        // Copies the adjusted metrics into the base context's resources, which is where layout
        // reads them.
        baseContext.resources.displayMetrics.setTo(metrics)
        val height = resources.getDimension(R.dimen.dp50).toInt()
        bottomLayout = findViewById(R.id.bottom_layout)
        bottomLayout.layoutParams.width = Resources.getSystem().displayMetrics.widthPixels
        // The bar spans the full screen width, and its height is the dp50 dimension times scale;
        // at 0.875 a 100 px dimension becomes 87 px after truncation.
        bottomLayout.layoutParams.height = (height * scale).toInt()
    }

    private fun isPlayerServiceRunning(serviceClassName: String): Boolean {
        val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Int.MAX_VALUE puts no limit on the list, and the first class name that matches ends the
        // search.
        for (service in manager.getRunningServices(Int.MAX_VALUE)) {
            if (serviceClassName == service.service.className) {
                return true
            }
        }
        return false
    }
}
