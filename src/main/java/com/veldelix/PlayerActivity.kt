/*
 * Runs the audiobook player screen. It shows the post held in PostSingleton, mirrors the state of
 * AbPlayerService and sends it commands, and also hosts comments, chapter picking, downloads, a
 * sleep timer, speed control, rating, sharing and banner ads. Commands go out as local broadcasts
 * such as "set_seekbar_value", "controller_play_pause", "next_play", "setting_speed" and
 * "start_timer", or the service is started when the ActivityManager does not list it. State comes
 * back through one receiver, which redraws the seek bar, the time labels and the play button.
 * PostSingleton carries the current chapter, pause flag, speed and download range, so the activity
 * writes it before it broadcasts or starts a service.
 */
package com.veldelix

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.view.ViewTreeObserver
import com.unity3d.ads.UnityAds
import com.unity3d.services.banners.BannerView
import com.unity3d.services.banners.UnityBannerSize
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatRatingBar
import androidx.appcompat.widget.SwitchCompat
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Response
import com.veldelix.utils.RequestQueueSingleton
import com.facebook.CallbackManager
import com.facebook.share.model.ShareHashtag
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.ShareDialog
import com.veldelix.database.CommentRepository
import com.veldelix.database.CommentViewModel
import com.veldelix.database.Post
import com.veldelix.database.PostRepository
import com.veldelix.service.AbPlayerService
import com.veldelix.service.DownloadService
import com.veldelix.stringrequest.InsertCommentRequest
import com.veldelix.stringrequest.SendRatingRequest
import com.veldelix.utils.Comment
import com.veldelix.utils.CommentRecyclerAdapter
import com.veldelix.utils.DownloadImage
import com.veldelix.utils.GridAdapter
import com.veldelix.utils.PostSingleton
import com.veldelix.utils.adFunction
import com.veldelix.utils.convertPost
import com.veldelix.utils.isInternetAvailable
import com.veldelix.ytb.FormatTime
import com.google.android.material.bottomsheet.BottomSheetBehavior

import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * The public methods that take a single unused View have the signature an XML onClick handler
 * requires. They are not called from Kotlin anywhere in this class. The other methods are private
 * helpers that onCreate or those handlers call.
 */
class PlayerActivity : AppCompatActivity() {
    private lateinit var seekBar: SeekBar
    private lateinit var timeStart: TextView
    private lateinit var timeEnd: TextView
    /**
     * Length of the current chapter as last reported by an "audio_duration" or "audio_passtime"
     * broadcast. It stays 0 until the first report. The receiver treats a change in this value as
     * a new chapter and resets isPlaying.
     */
    private var duration: Int = 0
    /**
     * Last playback position the screen knows of, set by the receiver or by a seek. A later report
     * must be strictly greater than this before the loader is swapped back for the play button.
     */
    private var passTime: Int = 0
    /**
     * False while the screen waits for playback to actually move, which happens after a seek, a
     * chapter change, a server change or a service start. Only the "audio_passtime" branch sets it
     * back to true, and that is the step that hides the loader.
     */
    private var isPlaying = false
    private lateinit var post: Post
    /**
     * Score sent by onReview. It starts at 10F and is overwritten only when the dialog's rating
     * bar changes. If the user never touches the bar, the previous value is sent.
     */
    var rating: Float = 10F
    private lateinit var favoriteIcon: ImageView
    private var isFavorite: Boolean = false
    private lateinit var adapter: GridAdapter
    /**
     * Upper bound for onNextAudio and the cell count handed to GridAdapter, copied from
     * post.numberofchapters in onCreate.
     */
    private var numberOfChapter = 1
    private lateinit var bottomCommentSheetBehavior: BottomSheetBehavior<RelativeLayout>
    private lateinit var bottomChapterSheetBehavior: BottomSheetBehavior<RelativeLayout>
    private lateinit var iconTimer: ImageView
    private lateinit var postRepository: PostRepository
    lateinit var commentAdapter: CommentRecyclerAdapter
    private lateinit var downloadDialog: Dialog
    private lateinit var user: SharedPreferences
    private lateinit var timerPref: SharedPreferences
    /**
     * Selected server, either 1 or 2. It mirrors the "config" key in the user_infor preferences
     * and also sets the initial choice in the download dialog.
     */
    private var config: Int = 1
    private lateinit var callbackManager: CallbackManager
    private lateinit var commentViewModel: CommentViewModel
    /**
     * Page number for comment loading. Page 0 is requested in onCreate, and loadMore increments
     * this before each further request.
     */
    private var indexLoad: Int = 0
    private lateinit var commentRepository: CommentRepository
    private lateinit var commentText: String
    private lateinit var stateTimer: SwitchCompat
    private lateinit var editTimer: EditText
    private lateinit var timerSet: TextView
    private lateinit var thirty: RadioButton
    private lateinit var sixty: RadioButton
    private lateinit var ninety: RadioButton
    /**
     * Mirrors the timer dialog's switch. As a field it keeps its value between dialog openings. It
     * is set by hand when the dialog is prefilled, because the switch's change listener is
     * attached only at the end of onSettingTimer.
     */
    private var isSwitchChecked: Boolean = false
    private lateinit var speedTextView: TextView
    /**
     * Ratio of screen width to the 411.4dp reference, computed by initFontScale. It stays 0 until
     * then, so onSetupInterface must run after initFontScale, or every scaled icon would get size
     * 0.
     */
    private var ratio: Float = 0F
    /**
     * Gate for paging comments. The "comment_loadmore" broadcast sets it and "hide_bottom_loader"
     * clears it. The scroll listener clears it as it starts a load, so at most one page is
     * requested until the next "comment_loadmore" arrives.
     */
    var isLoadMore: Boolean = false

    companion object {
        /**
         * Lives in the companion object, so it is shared by every instance of this activity. While
         * it is true, "audio_passtime" reports are ignored, so the seek bar thumb does not jump
         * under the user's finger during a drag.
         */
        private var isControllerSeekBar = false
    }

    private fun initFontScale() {
        // scale fonts relative to a reference screen width of 411.4dp
        val displayMetrics = Resources.getSystem().displayMetrics
        // Worked example: a 1080px wide screen at density 2.625 gives 1080 / (2.625 × 411.4) ≈
        // 1.0, so fonts keep their size. A 720px screen at density 2.0 gives 720 / 822.8 ≈ 0.875,
        // so text shrinks by about an eighth.
        ratio = displayMetrics.widthPixels / (displayMetrics.density * 411.4f)
        val configuration = resources.configuration
        configuration.fontScale =
            ratio
        // scaledDensity is what sp units are converted with, so it is set to fontScale × density
        // to make text follow the new scale. This changes the system-wide DisplayMetrics object
        // returned by Resources.getSystem().
        displayMetrics.scaledDensity = configuration.fontScale * displayMetrics.density
        baseContext.applicationContext.createConfigurationContext(configuration)
        // Copies the adjusted metrics into this context's resources, so views inflated or measured
        // afterwards use the scaled sp conversion.
        baseContext.resources.displayMetrics.setTo(displayMetrics)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)
        initFontScale()
        // Without a post in PostSingleton the screen has nothing to show. The activity finishes
        // and returns before the lateinit post field is read, and the receiver is never registered
        // on this path.
        if (PostSingleton.getInstance().audioTrack == null) {
            finish()
            return
        }
        post = PostSingleton.getInstance().audioTrack!!

        // The user_infor preferences hold the server choice, sign-in state, user id and name, the
        // domain, the ad flags and the title of the running download. All of these are read or
        // written below.
        user = getSharedPreferences("user_infor", Context.MODE_PRIVATE)
        numberOfChapter = post.numberofchapters

        seekBar = findViewById(R.id.track_seekbar)
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Runs for user drags and also when the receiver sets progress, so the start label
                // follows the position in both cases.
                timeStart.text = FormatTime.getTimeString(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                isControllerSeekBar = true
            }

            // On release, the loader replaces the play button, the pause flag is cleared and the
            // target position is broadcast. passTime is set to that target, so the loader
            // disappears only once the service reports a position past it.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                isControllerSeekBar = false
                isPlaying = false
                PostSingleton.getInstance().isPause = false
                val loader = findViewById<ProgressBar>(R.id.loader_player)
                findViewById<ImageView>(R.id.icon_player).visibility = View.GONE
                loader.visibility = View.VISIBLE
                val intent = Intent("set_seekbar_value")
                intent.putExtra("seekbar_value", seekBar.progress)
                passTime = seekBar.progress
                LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
                // The player service is started if the ActivityManager does not list it running.
                if (!isPlayerServiceRunning(resources.getString(R.string.player_server))) {
                    val playerServiceIntent = Intent(applicationContext, AbPlayerService::class.java)
                    startService(playerServiceIntent)
                }
            }
        })

        // onSetupInterface needs both post and ratio, which is why it comes after the
        // PostSingleton check and after initFontScale.
        onSetupInterface()

        val ratingBar = findViewById<RatingBar>(R.id.rating)
        ratingBar.rating = post.rating
        timeEnd = findViewById(R.id.time_end)
        timeStart = findViewById(R.id.time_start)
        // These actions form the service-to-screen channel. The filter is registered with
        // LocalBroadcastManager and unregistered in onDestroy. Any action listed here that has no
        // matching branch in the receiver is ignored.
        val filter = IntentFilter("audio_duration")
        filter.addAction("audio_passtime")
        filter.addAction("controller_play_pause_from_notify")
        filter.addAction("STOP_SERVICE")
        filter.addAction("stop_player_service")
        filter.addAction("status_loader")
        filter.addAction("chapter_is_selected") //this is for reload loader while its loading new audio chapter
        filter.addAction("isFinishing")
        filter.addAction("offline_chapter") // change post chapter when go to offline mode
        filter.addAction("downloadCompeleted")
        filter.addAction("autoNext")
        filter.addAction("hide_bottom_loader")
        filter.addAction("comment_loadmore")
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter)

        // start service
        if (isPlayerServiceRunning(resources.getString(R.string.player_server))) {
            // A service that is already running is shown at once. The icon is play when the shared
            // flag says paused and pause otherwise, and the loader is hidden because no start-up
            // wait is pending.
            if (PostSingleton.getInstance().isPause) {
                val loader = findViewById<ProgressBar>(R.id.loader_player)
                val playbtn = findViewById<ImageView>(R.id.icon_player)
                playbtn.setImageResource(R.drawable.ic_media_play)
                loader.visibility = View.GONE
                playbtn.visibility = View.VISIBLE
            } else {
                val loader = findViewById<ProgressBar>(R.id.loader_player)
                val playbtn = findViewById<ImageView>(R.id.icon_player)
                playbtn.setImageResource(R.drawable.ic_media_pause)
                loader.visibility = View.GONE
                playbtn.visibility = View.VISIBLE
            }

        } else {
            // When no service is running, starting one is the only action taken here. The play
            // controls come back when the receiver sees the first progress report.
            val playerServiceIntent = Intent(this, AbPlayerService::class.java)
            this.startService(playerServiceIntent)

        }

        // record in history

        postRepository = PostRepository(applicationContext)
        // Any history row already stored for this post is deleted first (only the first one
        // returned), so repeat visits do not add duplicates. The second argument of insertPosts
        // picks the list: 1 in favoriteBookMark, 2 here for history, 3 for downloads.
        val posts = postRepository.onkHistoryPosts(post.pID)
        if (posts.isNotEmpty()) {
            postRepository.deletePost(posts[0])
        }
        postRepository.insertPosts(convertPost(post), 2)

        // set comment

        onSetupComment()
        val recyclerView = findViewById<RecyclerView>(R.id.comment_recyclerview)
        val mLayoutManager = LinearLayoutManager(applicationContext)
        recyclerView.layoutManager = mLayoutManager
        // The adapter starts with no list. The comment observer below fills it, and onSendComment
        // adds single comments to it.
        commentAdapter = CommentRecyclerAdapter(applicationContext, null)
        recyclerView.adapter = commentAdapter
        commentViewModel = ViewModelProvider(this).get(CommentViewModel::class.java)
        // The initial load uses page 0; later pages arrive through loadMore.
        commentViewModel.getComments(post.pID, indexLoad).observe(this) {
            commentAdapter.addListComment(it)
        }
        // The comment count feeds only the label of the comments button.
        commentViewModel.getCountComment().observe(this) {
            loadingComment(it)
        }
        recyclerView.addOnScrollListener(commentScrollListener(mLayoutManager, this))

        // set offline comment
        commentRepository = CommentRepository(applicationContext)
        // Also asks the local CommentRepository for page 0 of this post's comments.
        commentRepository.getCommentList(post.pID, 0)

        // These two calls depend on favoriteIcon and iconTimer, which onSetupInterface assigned.
        // They must stay after it.
        settingFavoriteItemMenu()

        settingTimerItemMenu()

        setupBottomSheets()

        settingServer()
        if (isInternetAvailable(this)) {
            adFunction(this, this)
            val sharedPreferences = getSharedPreferences("user_infor", Context.MODE_PRIVATE)
            val isAdMobShow = sharedPreferences.getBoolean("isShowAds", true)
            val isAdMobShowAdNative = sharedPreferences.getInt("is_show_banner", 0)
            // The banner is skipped only when "isShowAds" is false and "is_show_banner" equals 1.
            // Example: isShowAds false with is_show_banner 0 still calls bannerAd. Without network
            // neither ads nor banner are attempted.
            if (isAdMobShow || isAdMobShowAdNative != 1) {
                bannerAd()
            }
        }
    }

    private fun loadingComment(count: Int) {
        // Puts the comment count in parentheses ahead of the button's fixed text.
        findViewById<Button>(R.id.comments).text = "(" + count + ") Bình Luận"
    }

    fun onFavoriteSelected(view: View) {
        // Favorites can only be added from this screen. Once isFavorite is true, further taps do
        // nothing.
        if (!isFavorite) {
            favoriteBookMark()
        }
    }

    private fun settingFavoriteItemMenu() {

        val postRepository = PostRepository(applicationContext)
        // Any row in the favorites list for this pID marks the post as a favorite and switches the
        // icon to the selected drawable.
        val posts = postRepository.checkFavoritePosts(post.pID)
        if (posts.isNotEmpty()) {
            isFavorite = true
            favoriteIcon.setImageResource(R.drawable.ic_favorite_selected_24dp)
        }
    }

    fun onCustomBackPress(view: View) {
        onBackPressed()
    }

    fun onShareFacebook(view: View) {
        // A new CallbackManager is created on every share. onActivityResult forwards results to it
        // only after this method has run at least once.
        callbackManager = CallbackManager.Factory.create()
        val shareDialog = ShareDialog(this)
        // When the share dialog cannot show link content, nothing is displayed, but the callback
        // is still registered.
        if (ShareDialog.canShow(ShareLinkContent::class.java)) {
            val linkContent = ShareLinkContent.Builder()
                .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=com.veldelix"))
                .setQuote("${post.title}\n${post.author}\n${post.content}")
                .setShareHashtag(ShareHashtag.Builder().setHashtag("#TruyenAudio").build())
                .build()

            shareDialog.show(linkContent)
        }
        shareDialog.registerCallback(callbackManager, shareFacebookCallback())
    }

    private fun settingTimerItemMenu() {
        timerPref = getSharedPreferences("timer_pref", Context.MODE_PRIVATE)
        val timer = timerPref.getString("timer_set", "")
        // An empty string, the default, means no timer is saved. The blue icon is shown only while
        // the player service runs; otherwise the icon keeps whatever the layout gives it.
        if (timer!!.isNotEmpty()) {
            if (isPlayerServiceRunning(resources.getString(R.string.player_server))) {
                iconTimer.setImageResource(R.drawable.ic_timer_blue_24dp)
            }
        }

    }


    private fun favoriteBookMark() {
        val postRepository = PostRepository(
            applicationContext
        )
        postRepository.insertPosts(convertPost(post), 1)
        isFavorite = true
        favoriteIcon.setImageResource(R.drawable.ic_favorite_selected_24dp)
        Toast.makeText(
            applicationContext, "Đã thêm vào danh sách yêu thích!", Toast.LENGTH_LONG
        )
            .show()
    }

    fun loadMore() {
        // Increments before asking, so the pages requested after the initial page 0 are 1, 2, 3
        // and so on.
        indexLoad++
        commentViewModel.loadMoreCommnent(post.pID, indexLoad)
    }

    private fun settingServer() {
        val server1 = findViewById<RadioButton>(R.id.server1_radiobutton)
        val server2 = findViewById<RadioButton>(R.id.server2_radiobutton)
        // The server choice defaults to 1 when nothing is saved. Playback flags are reset so the
        // next progress report brings back the play UI; a running service keeps its pause flag.
        config = user.getInt("config", 1)
        if (!isPlayerServiceRunning(resources.getString(R.string.player_server))) PostSingleton.getInstance().isPause = false
        isPlaying = false
        // Any stored value other than 1 checks the second server's button.
        if (config == 1) {
            server1.isChecked = true
        } else {
            server2.isChecked = true
        }

        // Tapping the server that is already selected does nothing. A new choice is saved to
        // "config" first. Then a stopped service is started, or a running one receives a "config"
        // broadcast carrying the number.
        server1.setOnClickListener {
            if (config != 1) {
                config = 1
                server1.isChecked = true
                server2.isChecked = false
                user.edit().putInt("config", config).apply()
                if (!isPlayerServiceRunning(resources.getString(R.string.player_server))) {
                    val playerServiceIntent = Intent(applicationContext, AbPlayerService::class.java)
                    this.startService(playerServiceIntent)
                } else {
                    val intent = Intent("config")
                    intent.putExtra("config", config)
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
                }
            }
        }

        // Same flow as the first server, with the value 2.
        server2.setOnClickListener {
            if (config != 2) {
                config = 2
                server1.isChecked = false
                server2.isChecked = true
                user.edit().putInt("config", config).apply()

                if (!isPlayerServiceRunning(resources.getString(R.string.player_server))) {
                    val playerServiceIntent = Intent(applicationContext, AbPlayerService::class.java)
                    this.startService(playerServiceIntent)
                } else {
                    val intent = Intent("config")
                    intent.putExtra("config", config)
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
                }
            }
        }
    }

    private fun onSetPostImage(imageView: ImageView) {
        // Thumbnails are cached in the app-private directory audiobooks_thumbnails as
        // audiobook_<pID>.jpg; pID 42, for example, gives audiobook_42.jpg. When that file exists
        // it is decoded and shown without any network call.
        val cw = ContextWrapper(applicationContext)
        val directory = cw.getDir("audiobooks_thumbnails", Context.MODE_PRIVATE)
        val imageFile = "audiobook_" + post.pID + ".jpg"
        val myImageFile = File(directory, imageFile)
        if (myImageFile.exists()) {
            val myBitmap = BitmapFactory.decodeFile(myImageFile.absolutePath)
            imageView.setImageBitmap(myBitmap)
        } else {
            val sharedPreferences = getSharedPreferences("user_infor", Context.MODE_PRIVATE)
            // Otherwise the URL is built from the "domain" preference and the post's
            // thumbnailLink, and the download is handed to DownloadImage along with the pID as a
            // string.
            val coverImagesUrl = sharedPreferences.getString("domain", "audiobooks.example")
            val thumbnailUrl =
                "https://" + coverImagesUrl + "/vietnamese/images/vietnamese/" + post.thumbnailLink
            DownloadImage(applicationContext, imageView, thumbnailUrl, "" + post.pID, 2)
        }

    }

    /**
     * The receiver uses a condition-style when, so the first matching branch wins. A null intent
     * matches no branch.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when {
                // Only updates the stored length and the end label. The seek bar's max is set by
                // the "audio_passtime" branch.
                intent?.action == "audio_duration" -> {
                    duration = intent.getIntExtra("audio_duration", 0)
                    timeEnd.text = FormatTime.getTimeString(duration)
                }
                // While the user drags the thumb this condition is false, and no later branch
                // matches "audio_passtime", so the report is dropped.
                intent?.action == "audio_passtime" && !isControllerSeekBar -> {
                    // A different duration in the report means a new chapter or a restarted track.
                    // isPlaying is reset so the loader stays up until that track's progress moves.
                    if (duration != intent.getIntExtra(
                            "audio_duration",
                            0
                        )
                    ) { //for change chapter and loop seekbar
                        isPlaying = false
                        duration = intent.getIntExtra("audio_duration", 0)
                        timeEnd.text = FormatTime.getTimeString(duration)
                        seekBar.max = duration
                    }

                    val pass = intent.getIntExtra("passtime", 0)
                    // Worked example: after a seek to 30000, passTime is 30000. A stale report of
                    // 29000 keeps the loader showing. A report of 31000 sets isPlaying, hides the
                    // loader and, unless paused, shows the pause icon. The duration > 0 test keeps
                    // the loader up until a length is known.
                    if (!isPlaying && pass > passTime && duration > 0) {
                        isPlaying = true
                        seekBar.max = duration
                        timeEnd.text = FormatTime.getTimeString(duration)
                        val loader = findViewById<ProgressBar>(R.id.loader_player)
                        val playbtn = findViewById<ImageView>(R.id.icon_player)
                        // When the shared flag says paused, the icon is left as it was.
                        if (!PostSingleton.getInstance().isPause) {
                            playbtn.setImageResource(R.drawable.ic_media_pause)
                        }
                        loader.visibility = View.GONE
                        playbtn.visibility = View.VISIBLE
                    }
                    // The position, label and thumb are updated on every accepted report, whether
                    // or not the loader was just hidden.
                    passTime = pass
                    timeStart.text = FormatTime.getTimeString(passTime)
                    seekBar.progress = passTime
                }
                intent?.action == "controller_play_pause_from_notify" -> {
                    // Only redraws the icon from the shared pause flag. It never changes the flag
                    // itself.
                    if (PostSingleton.getInstance().isPause) {
                        findViewById<ImageView>(R.id.icon_player).setImageResource(R.drawable.ic_media_play)
                    } else {
                        findViewById<ImageView>(R.id.icon_player).setImageResource(R.drawable.ic_media_pause)
                    }
                }
                intent?.action == "STOP_SERVICE" || intent?.action == "stop_player_service" -> {
                    // A stopped service is treated as paused. The play icon is shown, the loader
                    // is hidden and the timer icon turns grey.
                    PostSingleton.getInstance().isPause = true
                    val loader = findViewById<ProgressBar>(R.id.loader_player)
                    val playbtn = findViewById<ImageView>(R.id.icon_player)
                    playbtn.setImageResource(R.drawable.ic_media_play)
                    iconTimer.setImageResource(R.drawable.ic_timer_gray_24dp)
                    playbtn.visibility = View.VISIBLE
                    loader.visibility = View.GONE
                }
                intent?.action == "chapter_is_selected" -> {

                    // Another component changed the chapter, so the screen goes back to waiting
                    // until the new track's progress moves.
                    isPlaying = false
                    val loader = findViewById<ProgressBar>(R.id.loader_player)
                    findViewById<ImageView>(R.id.icon_player).visibility = View.GONE
                    loader.visibility = View.VISIBLE
                }
                // Unlike the "from_notify" branch, this one flips the shared pause flag itself and
                // then redraws the icon to match.
                intent?.action == "controller_play_pause_notify" -> {
                    if (PostSingleton.getInstance().isPause) {
                        PostSingleton.getInstance().isPause = false
                        val loader = findViewById<ProgressBar>(R.id.loader_player)
                        val playbtn = findViewById<ImageView>(R.id.icon_player)
                        playbtn.setImageResource(R.drawable.ic_media_pause)
                        loader.visibility = View.GONE
                        playbtn.visibility = View.VISIBLE
                    } else {
                        PostSingleton.getInstance().isPause = true
                        val loader = findViewById<ProgressBar>(R.id.loader_player)
                        val playbtn = findViewById<ImageView>(R.id.icon_player)
                        playbtn.setImageResource(R.drawable.ic_media_play)
                        loader.visibility = View.GONE
                        playbtn.visibility = View.VISIBLE
                    }
                }
                intent?.action == "status_loader" -> {
                    // Shows the loader and also clears the pause flag, so the pause icon appears
                    // once progress resumes.
                    isPlaying = false
                    PostSingleton.getInstance().isPause = false
                    val loader = findViewById<ProgressBar>(R.id.loader_player)
                    findViewById<ImageView>(R.id.icon_player).visibility = View.GONE
                    loader.visibility = View.VISIBLE
                }
                intent?.action == "offline_chapter" -> {
                    // When the broadcast carries no "chapter" extra, the current chapter is
                    // written back unchanged.
                    var currentChapter = PostSingleton.getInstance().currentChapter
                    currentChapter = intent.getIntExtra("chapter", currentChapter)
                    PostSingleton.getInstance().currentChapter = currentChapter
                }
                intent?.action == "autoNext" -> {
                    // Automatic move to the next chapter: the same loader state as a manual
                    // chapter change.
                    isPlaying = false
                    val loader = findViewById<ProgressBar>(R.id.loader_player)
                    findViewById<ImageView>(R.id.icon_player).visibility = View.GONE
                    loader.visibility = View.VISIBLE
                }
                intent?.action == "comment_loadmore" -> {
                    // Re-enables paging, so the next scroll to the bottom of the comment list
                    // loads another page.
                    isLoadMore = true
                }
                intent?.action == "hide_bottom_loader" -> {
                    // Clears the paging gate without loading anything.
                    isLoadMore = false
                }
            }

        }
    }

    private fun onSetupInterface() {
        // "%.02f" gives two decimals, so a speed of 1.0 shows as "1.00x". String.format uses the
        // default locale, so some devices show a comma, as in "1,00x".
        speedTextView = findViewById(R.id.text_speed)
        val currentSpeed = PostSingleton.getInstance().speed
        speedTextView.text = String.format("%.02f", currentSpeed) + "x"
        iconTimer = findViewById(R.id.timer)
        val postImage = findViewById<ImageView>(R.id.post_image)
        onSetPostImage(
            postImage
        )

        val postTitle = findViewById<TextView>(R.id.post_title)
        postTitle.text = post.title

        val author = findViewById<TextView>(R.id.author)
        author.text = post.author

        val term = findViewById<TextView>(R.id.term)
        // Html.fromHtml renders only the label in bold. post.terms is inserted as-is, so any
        // markup it contains is rendered too.
        term.text = Html.fromHtml("<b>Thể Loại: </b>" + post.terms)

        val status = findViewById<TextView>(R.id.status)
        // isFull equal to 1 shows the finished label. Any other value shows the ongoing label.
        if (post.isFull == 1) {
            status.text = "Hoàn Thành"
        } else {
            status.text = "Đang ra"
        }

        val rateNumber = findViewById<TextView>(R.id.rate_number)
        rateNumber.text = "(" + post.rateCount + " lượt đánh giá)"

        val backPress = findViewById<ImageView>(R.id.back_press)
        favoriteIcon = findViewById(R.id.favorite)
        val sharedFacebook = findViewById<ImageView>(R.id.shared_facebook)

        val errorReport = findViewById<ImageView>(R.id.error_report)
        val iconDownload = findViewById<ImageView>(R.id.icon_download)
        val iconPlayer = findViewById<ImageView>(R.id.icon_player)
        val iconNext = findViewById<ImageView>(R.id.icon_next)
        val iconPrev = findViewById<ImageView>(R.id.icon_prev)
        val loader = findViewById<ProgressBar>(R.id.loader_player)

        val expandLess = findViewById<ImageView>(R.id.expand_less)
        val expandLessChapter = findViewById<ImageView>(R.id.expand_less_chapter)

        val redoNext = findViewById<ImageView>(R.id.redo_next)
        val redoPrev = findViewById<ImageView>(R.id.redo_prev)

        val commentControlLayout = findViewById<LinearLayout>(R.id.comment_control_layout)

        // getDimension returns pixels for the current density, and each size below is multiplied
        // by ratio. Example: dp50 at density 2.0 is 100px; with ratio 0.875 that becomes 87 after
        // truncation.
        val dp24 = this.resources.getDimension(R.dimen.dp24).toInt()
        val dp44 = this.resources.getDimension(R.dimen.dp44).toInt()
        val dp40 = this.resources.getDimension(R.dimen.dp40).toInt()
        val dp50 = this.resources.getDimension(R.dimen.dp50).toInt()
        val dp100 = this.resources.getDimension(R.dimen.dp100).toInt()
        val dp150 = this.resources.getDimension(R.dimen.dp150).toInt()

        // The cover keeps its 100 by 150 proportion (2:3) at every ratio.
        postImage.layoutParams.width = (dp100 * ratio).toInt()
        postImage.layoutParams.height = (dp150 * ratio).toInt()
        postImage.requestLayout()

        backPress.layoutParams.width = (dp24 * ratio).toInt()
        backPress.layoutParams.height = (dp24 * ratio).toInt()
        backPress.requestLayout()

        favoriteIcon.layoutParams.width = (dp44 * ratio).toInt()
        favoriteIcon.layoutParams.height = (dp44 * ratio).toInt()
        favoriteIcon.requestLayout()

        sharedFacebook.layoutParams.width = (dp44 * ratio).toInt()
        sharedFacebook.layoutParams.height = (dp44 * ratio).toInt()
        sharedFacebook.requestLayout()

        expandLessChapter.layoutParams.width = (dp50 * ratio).toInt()
        expandLessChapter.layoutParams.height = (dp50 * ratio).toInt()
        expandLessChapter.requestLayout()

        expandLess.layoutParams.width = (dp50 * ratio).toInt()
        expandLess.layoutParams.height = (dp50 * ratio).toInt()
        expandLess.requestLayout()

        errorReport.layoutParams.width = (dp50 * ratio).toInt()
        errorReport.layoutParams.height = (dp50 * ratio).toInt()
        errorReport.requestLayout()

        iconDownload.layoutParams.width = (dp50 * ratio).toInt()
        iconDownload.layoutParams.height = (dp50 * ratio).toInt()
        iconDownload.requestLayout()

        iconPlayer.layoutParams.width = (dp50 * ratio).toInt()
        iconPlayer.layoutParams.height = (dp50 * ratio).toInt()
        iconPlayer.requestLayout()

        loader.layoutParams.width = (dp50 * ratio).toInt()
        loader.layoutParams.height = (dp50 * ratio).toInt()
        loader.requestLayout()

        iconNext.layoutParams.width = (dp50 * ratio).toInt()
        iconNext.layoutParams.height = (dp50 * ratio).toInt()
        iconNext.requestLayout()

        iconPrev.layoutParams.width = (dp50 * ratio).toInt()
        iconPrev.layoutParams.height = (dp50 * ratio).toInt()
        iconPrev.requestLayout()

        redoNext.layoutParams.width = (dp40 * ratio).toInt()
        redoNext.layoutParams.height = (dp40 * ratio).toInt()
        redoNext.requestLayout()

        redoPrev.layoutParams.width = (dp40 * ratio).toInt()
        redoPrev.layoutParams.height = (dp40 * ratio).toInt()
        redoPrev.requestLayout()

        // Only the height of the comment bar is scaled. Its width follows the layout.
        commentControlLayout.layoutParams.height = (dp50 * ratio).toInt()
        commentControlLayout.requestLayout()
    }

    fun setCollapsedCommentBox(view: View) {
        // With peekHeight set to 0 in setupBottomSheets, the collapsed state leaves none of the
        // sheet visible.
        bottomCommentSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
    }

    fun setCollapsedChapterBox(view: View) {
        bottomChapterSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
    }

    fun onSettingTimer(view: View) {

        // A new dialog is built on every call, and the shared fields stateTimer, thirty, sixty,
        // ninety, editTimer and timerSet are re-pointed at its views.
        val myDialog = Dialog(this, R.style.subDialogTheme)
        myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        myDialog.setContentView(R.layout.timer_dialog)
        myDialog.show()
        stateTimer = myDialog.findViewById(R.id.state_timer)
        thirty = myDialog.findViewById(R.id.thirty)
        sixty = myDialog.findViewById(R.id.sixty)
        ninety = myDialog.findViewById(R.id.ninety)
        editTimer = myDialog.findViewById(R.id.edit_timer)
        timerSet = myDialog.findViewById(R.id.timer_set)
        val submitTimer = myDialog.findViewById<Button>(R.id.submit_timer)

        // The saved timer is shown only while the player service runs. Otherwise the dialog opens
        // blank, and isSwitchChecked keeps whatever value it had before.
        if (timerPref.contains("timer_set")) {
            if (isPlayerServiceRunning(resources.getString(R.string.player_server))) {
                isSwitchChecked = true
                val timer = timerPref.getString("timer_set", "")
                stateTimer.isChecked = true
                // The saved string is compared with the three preset resource strings to tick the
                // right button. A custom value such as "45'" only fills the label.
                if (timer == resources.getString(R.string.thirty)) {
                    thirty.isChecked = true
                    timerSet.text = timer
                } else if (timer == resources.getString(R.string.sixty)) {
                    sixty.isChecked = true
                    timerSet.text = timer
                } else if (timer == resources.getString(R.string.ninety)) {
                    ninety.isChecked = true
                    timerSet.text = timer
                } else {
                    timerSet.text = timer
                }

            }

        }

        // Picking a preset also turns the switch on. The switch listener, attached below, copies
        // that into isSwitchChecked.
        thirty.setOnClickListener {
            timerSet.text = resources.getString(R.string.thirty)
            stateTimer.isChecked = true
        }
        sixty.setOnClickListener {
            timerSet.text = resources.getString(R.string.sixty)
            stateTimer.isChecked = true
        }
        ninety.setOnClickListener {
            timerSet.text = resources.getString(R.string.ninety)
            stateTimer.isChecked = true
        }

        // Submitting needs both the switch on and the service running. Typed minutes take
        // precedence over the buttons, and an empty entry or "0" falls through to the presets.
        // Example: typing 45 stores "45'", turns the icon blue and broadcasts timer 45.
        submitTimer.setOnClickListener {
            var timer = 0
            if (isSwitchChecked && isPlayerServiceRunning(resources.getString(R.string.player_server))) {
                if (editTimer.text.toString().isNotEmpty() && editTimer.text.toString() != "0") {
                    val minute = "${editTimer.text}'"
                    timer = Integer.parseInt(editTimer.text.toString())
                    timerPref.edit {
                        putString("timer_set", minute)
                    }
                    iconTimer.setImageResource(R.drawable.ic_timer_blue_24dp)
                } else if (thirty.isChecked) {
                    val thirtyStr = resources.getString(R.string.thirty)
                    timer = 30
                    timerPref.edit {
                        putString("timer_set", thirtyStr)
                    }
                    iconTimer.setImageResource(R.drawable.ic_timer_blue_24dp)
                } else if (sixty.isChecked) {
                    val sixtyStr = resources.getString(R.string.sixty)
                    timer = 60
                    timerPref.edit {
                        putString("timer_set", sixtyStr)
                    }
                    iconTimer.setImageResource(R.drawable.ic_timer_blue_24dp)
                } else if (ninety.isChecked) {
                    val ninetyStr = resources.getString(R.string.ninety)
                    timer = 90
                    timerPref.edit {
                        putString("timer_set", ninetyStr)
                    }
                    iconTimer.setImageResource(R.drawable.ic_timer_blue_24dp)
                }
                // Broadcasts only when some value was chosen. With the switch on but nothing
                // picked, the preferences stay untouched and the dialog just closes.
                if (timer > 0) {
                    val intent = Intent("start_timer")
                    intent.putExtra("timer", timer)
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
                }
            } else {
                // Switching off, or submitting while no service runs, clears every key in
                // timer_pref, turns the icon grey and broadcasts "stop_timer".
                timerPref.edit {
                    clear()
                }
                iconTimer.setImageResource(R.drawable.ic_timer_gray_24dp)
                LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("stop_timer"))
            }
            myDialog.dismiss()
        }

        stateTimer.setOnCheckedChangeListener { _, isChecked ->
            isSwitchChecked = isChecked
        }

        // Focusing the minutes field turns the switch on, so a typed value counts on submit.
        editTimer.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                stateTimer.isChecked = true
            }
        }

    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Reports RESULT_OK to whichever activity started this one for a result, then performs the
        // normal back navigation.
        setResult(Activity.RESULT_OK, null)
        super.onBackPressed()
    }

    fun onDownloadAudioBook(view: View) {
        // While the service named by dl_server is running, only the notice dialog opens, so a
        // second download cannot be started from here.
        if (!isPlayerServiceRunning(resources.getString(R.string.dl_server))) {
            if (isInternetAvailable(applicationContext)) {
                downloadDialog = Dialog(this, R.style.subDialogTheme)
                downloadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                downloadDialog.setContentView(R.layout.download_dialog)

                val server1 = downloadDialog.findViewById<RadioButton>(R.id.server1_radiobutton)
                val server2 = downloadDialog.findViewById<RadioButton>(R.id.server2_radiobutton)
                // The download server starts as the player's current server and is written to
                // PostSingleton straight away, so the choice holds even if neither button is
                // tapped.
                if (config == 1) {
                    server1.isChecked = true
                    PostSingleton.getInstance().configDownload = config

                } else {
                    server2.isChecked = true
                    PostSingleton.getInstance().configDownload = config
                }
                downloadDialog.show()

                server1.setOnClickListener {
                    PostSingleton.getInstance().configDownload = 1
                    server1.isChecked = true
                    server2.isChecked = false
                }

                server2.setOnClickListener {
                    PostSingleton.getInstance().configDownload = 2
                    server1.isChecked = false
                    server2.isChecked = true
                }

                val allDownload = downloadDialog.findViewById<Button>(R.id.all_download)
                val submitDownload = downloadDialog.findViewById<Button>(R.id.submit_download)
                val numChapter = downloadDialog.findViewById<EditText>(R.id.num_chapter)
                val preChapter = downloadDialog.findViewById<EditText>(R.id.pre_chapter)
                val postChapter = downloadDialog.findViewById<EditText>(R.id.post_chapter)

                val downloadService = Intent(applicationContext, DownloadService::class.java)
                // Downloads chapters 1 through post.numberofchapters. When a permission is
                // missing, isStoragePermissionGranted requests it and returns false, and the
                // dialog stays open so the button can be pressed again.
                allDownload.setOnClickListener {
                    if (isStoragePermissionGranted()) {
                        adFunction(this, this)
                        PostSingleton.getInstance().preChapter = 1
                        PostSingleton.getInstance().postChapter = post.numberofchapters
                        applicationContext.startService(downloadService)
                        downloadDialog.dismiss()
                        // The post is added to the downloads list once. post.status = 3 makes
                        // setupChapterLayout allow only chapters whose files exist.
                        if (postRepository.checkDownloadPosts(post.pID).isEmpty()) {
                            postRepository.insertPosts(convertPost(post), 3)
                        }
                        post.status = 3
                        // The title saved under "download" is what showDownloadDialogNotice names
                        // later.
                        user.edit {
                            putString("download", post.title)
                        }
                    }
                }

                submitDownload.setOnClickListener {
                    var flag = true
                    // A single chapter number takes precedence over a range. Example: "5"
                    // downloads 5 through 5, while from 3 and to 7 downloads 3 through 7. A from
                    // value without a to value, or no input at all, shows a toast and sets flag to
                    // false.
                    if (numChapter.text.trim().toString() != "") {
                        val num = numChapter.text.trim().toString().toInt()
                        PostSingleton.getInstance().preChapter = num
                        PostSingleton.getInstance().postChapter = num
                    } else if (preChapter.text.trim().toString() != "") {
                        if (postChapter.text.trim().toString() != "") {
                            PostSingleton.getInstance().preChapter =
                                preChapter.text.trim().toString()
                                    .toInt()
                            PostSingleton.getInstance().postChapter =
                                postChapter.text.trim().toString()
                                    .toInt()
                        } else {
                            Toast.makeText(
                                applicationContext,
                                "Vui lòng nhập thông tin chính xác lựa chọn tải truyện",
                                Toast.LENGTH_LONG
                            ).show()
                            flag = false
                        }
                    } else {
                        Toast.makeText(
                            applicationContext,
                            "Vui lòng nhập thông tin chính xác lựa chọn tải truyện",
                            Toast.LENGTH_LONG
                        ).show()
                        flag = false
                    }
                    // The range has already been written to PostSingleton at this point, even when
                    // the permission check fails and nothing starts.
                    if (isStoragePermissionGranted() && flag) {
                        adFunction(this, this)
                        applicationContext.startService(downloadService)
                        downloadDialog.dismiss()
                        if (postRepository.checkDownloadPosts(post.pID).isEmpty()) {
                            postRepository.insertPosts(convertPost(post), 3)
                        }
                        post.status = 3
                        user.edit {
                            putString("download", post.title)
                        }
                    }
                }
            } else {
                Toast.makeText(
                    applicationContext,
                    "Không có kết nối mạng",
                    Toast.LENGTH_LONG
                )
                    .show()
            }
        } else {
            showDownloadDialogNotice()
        }

    }

    fun onControlPlayer(view: View) {
        val playbtn = findViewById<ImageView>(R.id.icon_player)
        // With no service running, playback is started fresh: the pause flag and isPlaying are
        // reset and the loader is shown until progress arrives.
        if (!isPlayerServiceRunning(resources.getString(R.string.player_server))) {
            if (isInternetAvailable(this)) {
                // An ad is attempted only when the device is online.
                adFunction(this, this)
            }
            PostSingleton.getInstance().isPause = false
            isPlaying = false
            val loader = findViewById<ProgressBar>(R.id.loader_player)
            loader.visibility = View.VISIBLE
            playbtn.visibility = View.GONE
            val playerServiceIntent = Intent(this, AbPlayerService::class.java)
            this.startService(playerServiceIntent)
        } else {
            // With a running service, the icon and the shared flag are flipped before
            // "controller_play_pause" is broadcast. The broadcast carries no extra, so the new
            // state travels only through PostSingleton.isPause.
            if (PostSingleton.getInstance().isPause) {
                playbtn.setImageResource(R.drawable.ic_media_pause)
                PostSingleton.getInstance().isPause = false
                LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("controller_play_pause"))
            } else {
                playbtn.setImageResource(R.drawable.ic_media_play)
                PostSingleton.getInstance().isPause = true
                LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("controller_play_pause"))
            }
        }
    }

    fun onNextAudio(view: View) {
        // Does nothing on the last chapter. Example: with 10 chapters and chapter 10 playing, the
        // tap is ignored.
        if (PostSingleton.getInstance().currentChapter < numberOfChapter) {
            isPlaying = false
            val playbtn = findViewById<ImageView>(R.id.icon_player)
            val loader = findViewById<ProgressBar>(R.id.loader_player)
            loader.visibility = View.VISIBLE
            playbtn.visibility = View.GONE

            // A stopped service is started; a running one receives "next_play". The current
            // chapter number is not changed here in either case.
            if (!isPlayerServiceRunning(resources.getString(R.string.player_server))) {
                val playerServiceIntent = Intent(this, AbPlayerService::class.java)
                this.startService(playerServiceIntent)
            } else {
                LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("next_play"))
            }
        }
    }

    fun onPrevAudio(view: View) {
        // Does nothing on chapter 1. Otherwise it mirrors onNextAudio, using "prev_play".
        if (PostSingleton.getInstance().currentChapter > 1) {
            isPlaying = false
            val loader = findViewById<ProgressBar>(R.id.loader_player)
            findViewById<ImageView>(R.id.icon_player).visibility = View.GONE
            loader.visibility = View.VISIBLE
            if (!isPlayerServiceRunning(resources.getString(R.string.player_server))) {
                val playerServiceIntent = Intent(this, AbPlayerService::class.java)
                this.startService(playerServiceIntent)
            } else {
                LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("prev_play"))
            }
        }
    }

    override fun onDestroy() {
        val broadcaster = LocalBroadcastManager.getInstance(this)
        // Pairs with the registration in onCreate. LocalBroadcastManager returns quietly for a
        // receiver that was never registered, which is the case when onCreate finished early.
        broadcaster.unregisterReceiver(receiver)
        super.onDestroy()
    }

    private fun onChapterSelected(chapter: Int) {
        // Chapters are numbered from 1. setupChapterLayout passes grid position + 1, so position 0
        // means chapter 1.
        PostSingleton.getInstance().currentChapter = chapter
        isPlaying = false
        PostSingleton.getInstance().isPause = false
        val loader = findViewById<ProgressBar>(R.id.loader_player)
        findViewById<ImageView>(R.id.icon_player).visibility = View.GONE
        loader.visibility = View.VISIBLE
        // chapterSelected is set only when a new service is started. A running service is told
        // through the "playing_the_chapter_is_selected" broadcast instead.
        if (!isPlayerServiceRunning(resources.getString(R.string.player_server))) {
            PostSingleton.getInstance().chapterSelected = true
            val playerServiceIntent = Intent(this, AbPlayerService::class.java)
            this.startService(playerServiceIntent)
        } else {
            val intent = Intent("playing_the_chapter_is_selected")
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
        }

    }

    private fun isPlayerServiceRunning(serviceClassname: String): Boolean {
        // Compares the given class name, taken from a string resource, with every running service
        // the ActivityManager reports. On newer Android versions getRunningServices returns only
        // the caller's own services, which are the ones checked here.
        val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?
        for (service in manager!!.getRunningServices(Int.MAX_VALUE)) {
            if (serviceClassname == service.service.className) {
                return true
            }
        }
        return false
    }

    private fun isStoragePermissionGranted(): Boolean {
        // API 33 and up needs READ_MEDIA_AUDIO. Older versions check write access first, then read
        // access, using request codes 1 and 2. Any request makes the method return false. The
        // permission result is not handled in this class, so the user has to repeat the action
        // after granting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.READ_MEDIA_AUDIO
                )
                != PackageManager.PERMISSION_GRANTED
            ) {
                Log.v("tag", "Permission is revoked")
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.READ_MEDIA_AUDIO), 1
                )
                return false
            }
        } else {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
            ) {
                Log.v("tag", "Permission is revoked")
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1
                )
                return false
            }
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), 2
                )
                return false
            }
        }
        return true
    }

    private fun onSetupComment() {
        val commentEditText = findViewById<EditText>(R.id.comment_edit)
        val iconSend = findViewById<ImageView>(R.id.icon_send)
        // Passes the send icon to the CommentWatcher attached to the comment field.
        commentEditText.addTextChangedListener(commentTextWatcher(iconSend))
    }

    /**
     * The text is copied into commentText, because the field is cleared right after the request
     * is queued and the callbacks run later.
     */
    fun onSendComment(view: View) {
        val sharedPreferences = getSharedPreferences("user_infor", Context.MODE_PRIVATE)
        // Only signed-in users can comment. Others get a toast and are sent to the login activity.
        if (sharedPreferences.getBoolean("signed", false)) {
            val commentEditText = findViewById<EditText>(R.id.comment_edit)
            if (commentEditText.text.toString() != "") {
                commentText = commentEditText.text.toString()
                val listener = Response.Listener<String> { response ->
                    if (response != "") {
                        val c = Calendar.getInstance().time
                        val df = SimpleDateFormat("yyyy-MM-dd")
                        val formattedDate = df.format(c)
                        val comment = Comment(
                            Integer.parseInt(response),
                            sharedPreferences.getString("id", "")!!,
                            sharedPreferences.getString("name", "")!!,
                            commentText,
                            0,
                            formattedDate,
                            null
                        )
                        commentAdapter.addComment(comment)
                    }
                }
                // On a network error the comment is still shown locally, with id 0.
                val errorListener = Response.ErrorListener {
                    val c = Calendar.getInstance().time
                    val df = SimpleDateFormat("yyyy-MM-dd")
                    val formattedDate = df.format(c)
                    val comment = Comment(
                        0,
                        sharedPreferences.getString("id", "")!!,
                        sharedPreferences.getString("name", "")!!,
                        commentText,
                        0,
                        formattedDate,
                        null
                    )
                    commentAdapter.addComment(comment)
                }

                val domain = sharedPreferences.getString("domain", "audiobooks.example")
                val url =
                    "https://$domain/vietnamese/android/bachtruyen_v4/insert_comment_request.php"
                // The request reads the text straight from the field, which still holds it here
                // because the field is cleared only after queueing.
                val insertCommentRequest = InsertCommentRequest(
                    url, post.pID.toString(), commentEditText.text.toString(),
                    sharedPreferences.getString("name", "")!!,
                    sharedPreferences.getString("id", "")!!,
                    listener, errorListener
                )
                val queue = RequestQueueSingleton.getInstance(
                    applicationContext
                )
                queue.add(insertCommentRequest)

                // Cleared right after queueing, so the callbacks rely on the copy kept in
                // commentText.
                commentEditText.setText("")
            } else {
                Toast.makeText(applicationContext, "Nhập nội dung bình luận", Toast.LENGTH_LONG)
                    .show()
            }
        } else {
            Toast.makeText(
                applicationContext, "Bạn cần đăng nhập tài khoản để có thể bình luận audiobook này.",
                Toast.LENGTH_LONG
            ).show()
            val intent = Intent(applicationContext, LoginFaceBookActivity::class.java)
            // NEW_TASK is added because the activity is started from the application context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        }
    }

    fun onSettings(view: View) {

        val speedLayout = findViewById<LinearLayout>(R.id.setting_speed_layout)
        val bgLayout = findViewById<RelativeLayout>(R.id.bgLayout)
        val speed_0_5 = findViewById<RadioButton>(R.id.speed_0_5)
        val speed_0_75 = findViewById<RadioButton>(R.id.speed_0_75)
        val speed_1_0 = findViewById<RadioButton>(R.id.speed_1_0)
        val speed_1_5 = findViewById<RadioButton>(R.id.speed_1_5)
        val speed_2_0 = findViewById<RadioButton>(R.id.speed_2_0)
        // Each preset writes PostSingleton.speed and broadcasts "setting_speed" with no extra, so
        // the value travels only through the singleton. The listeners are attached again each time
        // the panel opens.
        speed_0_5.setOnClickListener {
            PostSingleton.getInstance().speed = 0.5f
            // Preset labels have their own format, such as "0.5x", while the step buttons and
            // onSetupInterface use two decimals, such as "0.50x".
            speedTextView.text = "0.5x"
            val intent = Intent("setting_speed")
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
        }
        speed_0_75.setOnClickListener {
            PostSingleton.getInstance().speed = 0.75f
            speedTextView.text = "0.75x"
            val intent = Intent("setting_speed")
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
        }
        speed_1_0.setOnClickListener {
            PostSingleton.getInstance().speed = 1.0f
            speedTextView.text = "1.0x"
            val intent = Intent("setting_speed")
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
        }
        speed_1_5.setOnClickListener {
            PostSingleton.getInstance().speed = 1.5f
            speedTextView.text = "1.5x"
            val intent = Intent("setting_speed")
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
        }
        speed_2_0.setOnClickListener {
            PostSingleton.getInstance().speed = 2.0f
            speedTextView.text = "2.0x"
            val intent = Intent("setting_speed")
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
        }

        // The background layer is shown along with the speed panel. onHideSpeedLayout hides both.
        bgLayout.visibility = View.VISIBLE
        speedLayout.visibility = View.VISIBLE

    }

    fun onHideSpeedLayout(view: View) {
        val speedLayout = findViewById<LinearLayout>(R.id.setting_speed_layout)
        val bgLayout = findViewById<RelativeLayout>(R.id.bgLayout)
        bgLayout.visibility = View.GONE
        speedLayout.visibility = View.GONE
    }

    fun onFastForward(view: View) {
        var current = PostSingleton.getInstance().speed
        // Each tap adds 0.05, with no upper limit. The label rounds to two decimals, so small
        // float drift does not show.
        current += 0.05f
        PostSingleton.getInstance().speed = current
        speedTextView.text = String.format("%.02f", current) + "x"
        val intent = Intent("setting_speed")
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    fun onFastRewind(view: View) {
        var current = PostSingleton.getInstance().speed
        // Speeds above 0.20 drop by 0.05. A speed at or below 0.20, including a float result just
        // under it, is set to exactly 0.20. Example: 0.30 becomes 0.25, then about 0.20.
        if (current > 0.20f) {
            current -= 0.05f
        } else {
            current = 0.20f
        }
        PostSingleton.getInstance().speed = current
        speedTextView.text = String.format("%.02f", current) + "x"
        val intent = Intent("setting_speed")
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results are forwarded to the share callback only once onShareFacebook has created it.
        if (::callbackManager.isInitialized) callbackManager.onActivityResult(requestCode, resultCode, data)
    }

    fun onShowCommentBox(view: View) {
        bottomCommentSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
    }

    fun onShowChapterBox(view: View) {
        // The grid is rebuilt on every open, so the current chapter and download status are always
        // fresh.
        setupChapterLayout()
        bottomChapterSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
    }

    private fun setupBottomSheets() {
        val commentBottomSheet = findViewById<RelativeLayout>(R.id.comment_layout_bottom_sheet)
        val chapterLayoutBottomSheet = findViewById<RelativeLayout>(R.id.chapter_layout_bottom_sheet)

        bottomCommentSheetBehavior = BottomSheetBehavior.from(commentBottomSheet)
        // Both sheets start hidden with peekHeight 0. They appear only through onShowCommentBox or
        // onShowChapterBox.
        bottomCommentSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
        bottomCommentSheetBehavior.peekHeight = 0

        bottomChapterSheetBehavior = BottomSheetBehavior.from(chapterLayoutBottomSheet)
        bottomChapterSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
        bottomChapterSheetBehavior.peekHeight = 0


    }

    private fun setupChapterLayout() {
        val gridView = findViewById<GridView>(R.id.gridview)
        // The adapter receives the chapter count, the current chapter, the download status and
        // isFull.
        adapter = GridAdapter(
            applicationContext, post.pID, numberOfChapter,
            PostSingleton.getInstance().currentChapter, post.status, post.isFull
        )
        gridView.adapter = adapter
        gridView.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            if (post.status == 3) {
                if (adapter.onExistFile(position + 1)) {
                    adapter.setOnChoice(position)
                    onChapterSelected(position + 1)
                } else {
                    Toast.makeText(
                        applicationContext, "Bạn chưa tải tập này!",
                        Toast.LENGTH_LONG
                    )
                        .show()
                }
            } else {
                adapter.setOnChoice(position)
                onChapterSelected(position + 1)
            }
        }

    }

    private fun showDownloadDialogNotice() {
        val myDialog = Dialog(this, R.style.subDialogTheme)
        myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        myDialog.setContentView(R.layout.download_notice_dialog)
        // Not cancelable, so the user must choose between continuing and stopping.
        myDialog.setCancelable(false)
        myDialog.show()
        // Shows the title saved under "download" when the running download was started, or the
        // default text if none was saved.
        val title = user.getString("download", "Audiobooks")
        val htmlString = "Bạn đang tải bộ truyện: <b>$title</b>. Bạn có muốn tiếp tục tải bộ truyện này nữa không?"
        val downloadNotice = myDialog.findViewById<TextView>(R.id.download_notice)
        downloadNotice.text = Html.fromHtml(htmlString)
        val countinedownloadSubmit = myDialog.findViewById<Button>(R.id.countinedownload_submit)
        val stopDownload = myDialog.findViewById<Button>(R.id.stopdownload)


        countinedownloadSubmit.setOnClickListener {
            myDialog.dismiss()
        }

        // The only way this screen stops the download service.
        stopDownload.setOnClickListener {
            myDialog.dismiss()
            val intent = Intent(applicationContext, DownloadService::class.java)
            stopService(intent)
        }
    }

    fun onReview(view: View) {
        val myDialog = Dialog(this, R.style.reviewDialogTheme)
        myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        myDialog.setContentView(R.layout.rating_dialog)
        // Not cancelable, so only the cancel and review buttons close it.
        myDialog.setCancelable(false)
        myDialog.show()
        val title = myDialog.findViewById<TextView>(R.id.title)
        val author = myDialog.findViewById<TextView>(R.id.author)
        val categories = myDialog.findViewById<TextView>(R.id.categories)
        val dialogRating = myDialog.findViewById<AppCompatRatingBar>(R.id.rating)
        val reviewEditText = myDialog.findViewById<EditText>(R.id.review_edit_text)
        val cancelButton = myDialog.findViewById<Button>(R.id.cancel)
        val reviewButton = myDialog.findViewById<Button>(R.id.review)

        title.text = post.title
        author.text = Html.fromHtml("<b>Tác Giả: </b>" + post.author)
        categories.text = Html.fromHtml("<b>Thể Loại: </b>" + post.terms)


        // Copies each change into the activity's rating field, which is the value sent on submit.
        dialogRating.setOnRatingBarChangeListener { _, rating, _ ->
            this@PlayerActivity.rating = rating
        }

        cancelButton.setOnClickListener {
            myDialog.dismiss()
        }

        reviewButton.setOnClickListener {
            myDialog.dismiss()
            val sharedPreferences = getSharedPreferences("user_infor", Context.MODE_PRIVATE)
            // The dialog closes before the sign-in check. The server's reply is ignored, and
            // errors are only logged.
            if (sharedPreferences.getBoolean("signed", false)) {
                val userId = sharedPreferences.getString("id", "")
                val userName = sharedPreferences.getString("name", "")
                val pID = post.pID.toString()
                val review = reviewEditText.text.trim().toString()
                val domain = sharedPreferences.getString("domain", "audiobooks.example")
                val url =
                    "https://$domain/vietnamese/android/bachtruyen_v4/send_review_request.php"
                val listener = Response.Listener<String> {}
                val errorListener = Response.ErrorListener { Log.d("TAG", "ERROR") }
                val sendRatingRequest = SendRatingRequest(
                    url,
                    userId!!,
                    rating.toString(),
                    pID,
                    review,
                    userName!!,
                    listener,
                    errorListener
                )
                val queue = RequestQueueSingleton.getInstance(applicationContext)
                queue.add(sendRatingRequest)
            } else {
                Toast.makeText(
                    applicationContext, "Bạn cần đăng nhập tài khoản để có thể đánh giá truyện này.",
                    Toast.LENGTH_LONG
                ).show()
                // Unlike onSendComment, this starts the login activity without adding NEW_TASK.
                startActivity(Intent(applicationContext, LoginFaceBookActivity::class.java))
            }
        }
    }

    fun onRedoNext(view: View) {
        // Sends "redo_next" with no extras; what the skip does is left to the receiver of that
        // broadcast.
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("redo_next"))
    }

    fun onRedoPrev(view: View) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("redo_prev"))
    }

    /**
     * Rotates between four ad slots (fb, ad, ir, mp). A slot is eligible when its int preference
     * is 0 and its boolean flag is false. The chosen slot sets its flag to true and clears the
     * flag of the next eligible slot in a fixed order. When none is eligible, all four flags are
     * cleared so the rotation starts again.
     */
    private fun bannerAd() {
        val sharedPreferences = getSharedPreferences("user_infor", Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        val fbNativeInt = sharedPreferences.getInt("fb_native", 0)
        var adNativeInt = sharedPreferences.getInt("ad_native", 0)
        val mpNativeInt = sharedPreferences.getInt("mp_native", 0)
        val irNativeInt = sharedPreferences.getInt("ir_native", 0)
        val timeLoop = sharedPreferences.getLong("native_time_loop_ad", 600L)

        val nativeTime = sharedPreferences.getLong("native_current_time", 0L)
        // The ad slot is made ineligible while native_current_time is still in the future or
        // "isAdMobShow" is true.
        if (nativeTime > System.currentTimeMillis() || sharedPreferences.getBoolean(
                "isAdMobShow",
                false
            )
        ) {
            adNativeInt = 1
        }
        val bannerContainerAd = findViewById<RelativeLayout>(R.id.containerAd)
        val nativeAdLayout = findViewById<RelativeLayout>(R.id.ad_container)

        // Worked example with all ints at 0 and fresh preferences: every flag defaults to true, so
        // the first call only clears them all and shows nothing. The next call picks fb, which
        // sets fbNative true and adNative false. The call after that picks the ad slot.
        if (fbNativeInt == 0 && !sharedPreferences.getBoolean("fbNative", true)) {
            editor.putBoolean("fbNative", true)
            when {
                adNativeInt == 0 -> editor.putBoolean("adNative", false)
                mpNativeInt == 0 -> editor.putBoolean("mpNative", false)
                irNativeInt == 0 -> editor.putBoolean("irNative", false)
                else -> editor.putBoolean("fbNative", false)
            }
            editor.apply()
            Log.d("ads", "FACEBOOKNNN")
            val observer = bannerContainerAd.viewTreeObserver
            // The ad itself loads on the container's next pre-draw pass, through the listener
            // object attached here.
            observer.addOnPreDrawListener(PlayerActivityMaxNativeAd(bannerContainerAd, this, nativeAdLayout))
        } else if (adNativeInt == 0 && !sharedPreferences.getBoolean("adNative", true)) {
            // Blocks this slot for timeLoop seconds. With the default of 600, that is now + 600000
            // ms, or ten minutes. The fb and mp branches do not touch this timestamp.
            editor.putLong("native_current_time", System.currentTimeMillis() + 1000 * timeLoop)
            editor.putBoolean("adNative", true)
            when {
                mpNativeInt == 0 -> editor.putBoolean("mpNative", false)
                irNativeInt == 0 -> editor.putBoolean("irNative", false)
                fbNativeInt == 0 -> editor.putBoolean("fbNative", false)
                else -> editor.putBoolean("adNative", false)
            }
            editor.apply()
            Log.d("ads", "ADMOBNNN")
            val observer = bannerContainerAd.viewTreeObserver
            observer.addOnPreDrawListener(PlayerActivityAdMobAd(bannerContainerAd, this, sharedPreferences, nativeAdLayout))
        } else if (irNativeInt == 0 && !sharedPreferences.getBoolean("irNative", true)) {
            editor.putLong("native_current_time", System.currentTimeMillis() + 1000 * timeLoop)
            editor.putBoolean("irNative", true)
            when {
                fbNativeInt == 0 -> editor.putBoolean("fbNative", false)
                adNativeInt == 0 -> editor.putBoolean("adNative", false)
                mpNativeInt == 0 -> editor.putBoolean("mpNative", false)
                else -> editor.putBoolean("irNative", false)
            }
            editor.apply()
            Log.d("ads", "IRONNNN")
            val observer = bannerContainerAd.viewTreeObserver
            observer.addOnPreDrawListener(PlayerActivityUnityBannerAd(bannerContainerAd, this, nativeAdLayout))
        } else if (mpNativeInt == 0 && !sharedPreferences.getBoolean("mpNative", true)) {
            editor.putBoolean("mpNative", true)
            when {
                irNativeInt == 0 -> editor.putBoolean("irNative", false)
                fbNativeInt == 0 -> editor.putBoolean("fbNative", false)
                adNativeInt == 0 -> editor.putBoolean("adNative", false)
                else -> editor.putBoolean("mpNative", false)
            }
            editor.apply()
            Log.d("ads", "MOPUBNNNN")
            val observer = bannerContainerAd.viewTreeObserver
            observer.addOnPreDrawListener(bannerAdMopubListener(bannerContainerAd, this, nativeAdLayout))
        } else {
            // No slot was eligible this time, so no ad is loaded. Clearing all four flags makes
            // the following call eligible again, starting with fb.
            editor.putBoolean("fbNative", false)
            editor.putBoolean("adNative", false)
            editor.putBoolean("mpNative", false)
            editor.putBoolean("irNative", false)
            editor.apply()
        }
    }

    override fun onPause() {
        super.onPause()
        // Reports this lifecycle step to whatever listens for "on_pause". onStop and onResume send
        // "on_stop" and "on_resume" the same way.
        LocalBroadcastManager.getInstance(applicationContext)
            .sendBroadcast(Intent("on_pause"))


    }

    private fun commentScrollListener(layoutManager: LinearLayoutManager, activity: PlayerActivity) =
        object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Loads only when paging is enabled and the last item is visible. The flag is
                // cleared before loadMore, so further scroll events cannot request the same page
                // twice.
                if (activity.isLoadMore && layoutManager.findLastVisibleItemPosition() == layoutManager.itemCount - 1) {
                    activity.isLoadMore = false
                    activity.loadMore()
                }
            }
        }

    private fun commentTextWatcher(iconSend: ImageView) = CommentWatcher(iconSend)

    private fun shareFacebookCallback() = ShareCallback()

    /**
     * A Unity banner of the fallback size, attached by PlayerActivityUnityBannerInitListener once
     * Unity initializes.
     */
    private fun bannerAdMopubListener(nativeAdView: RelativeLayout, activity: PlayerActivity, rootView: RelativeLayout) =
        object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                // Removes itself first, so the banner is built and Unity initialized only once,
                // even though pre-draw passes repeat.
                nativeAdView.viewTreeObserver.removeOnPreDrawListener(this)
                // Requests a 300 by 250 banner for the "Banner_Android" placement.
                val banner = BannerView(activity, "Banner_Android", UnityBannerSize(300, 250))
                UnityAds.initialize(activity.applicationContext, "YOUR_UNITY_GAME_ID", false,
                    PlayerActivityUnityBannerInitListener(banner, rootView))
                // Returning true lets the current frame draw as usual.
                return true
            }
        }

    override fun onStop() {
        super.onStop()
        LocalBroadcastManager.getInstance(applicationContext)
            .sendBroadcast(Intent("on_stop"))

    }

    override fun onResume() {
        super.onResume()
        LocalBroadcastManager.getInstance(applicationContext)
            .sendBroadcast(Intent("on_resume"))
    }
}
