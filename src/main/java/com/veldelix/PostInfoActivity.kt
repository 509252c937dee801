/*
 * Shows one post's details, its comments and two horizontal lists of related posts, and hosts a
 * small player controller bar at the bottom. onCreate reads the current post from PostSingleton,
 * fills the views, queues Volley requests for same-author posts and, when the "unlocked"
 * preference is set, same-MC posts, and observes CommentViewModel LiveData for comment pages and
 * the comment count. A local BroadcastReceiver, registered in onCreate and unregistered in
 * onDestroy, swaps in another post, mirrors play/pause state changed elsewhere and toggles
 * isLoadMore. Comment paging is kept in indexLoad: loadMore advances it and a post switch resets
 * it to 0. Results from PlayerActivity under request code 1001 refresh the controller bar, and any
 * activity result may bring up the app rating dialog.
 */
package com.veldelix

import android.app.Activity
import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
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
import com.veldelix.database.CommentViewModel
import com.veldelix.database.Post
import com.veldelix.database.PostRepository
import com.veldelix.service.AbPlayerService
import com.veldelix.stringrequest.GetPostsByAuthorRequest
import com.veldelix.stringrequest.GetPostsByMCRequest
import com.veldelix.stringrequest.InsertCommentRequest
import com.veldelix.stringrequest.UpdateViewRequest
import com.veldelix.utils.Comment
import com.veldelix.utils.CommentRecyclerAdapter
import com.veldelix.utils.DownloadImage
import com.veldelix.utils.GridSpacingItemDecoration
import com.veldelix.utils.PostSingleton
import com.veldelix.utils.SearchAuthorRecyclerViewAdapter
import com.veldelix.utils.adFunction
import com.veldelix.utils.convertPost
import com.veldelix.utils.isInternetAvailable
import com.uncopt.android.widget.text.justify.JustifiedTextView
import com.zaldaro.materialrating.RatingDialog

import java.io.File
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.json.JSONArray

/**
 * Expects PostSingleton.instance.post to be set before launch, and otherwise finishes at once. The
 * suppression covers deprecated calls used below, such as Html.fromHtml, startActivityForResult,
 * onBackPressed and getRunningServices.
 */
@Suppress("DEPRECATION")
class PostInfoActivity : AppCompatActivity() {
    /**
     * Stays null until onCreateOptionsMenu runs. onSetupInterface checks it before refreshing the
     * icon, while settingFavoriteItemMenu and favoriteBookMark dereference it with !!.
     */
    private var favoriteItem: MenuItem? = null
    /**
     * Screen width in dp divided by 411.4, set by initFontScale. For example, 1080 px at density
     * 2.625 is 411.4 dp, giving a ratio of 1.0, and 720 px at density 2 is 360 dp, giving about
     * 0.875.
     */
    private var ratio = 0f
    private lateinit var ratingBar: RatingBar
    /**
     * Mirrors whether the repository holds this post as a favorite. Only settingFavoriteItemMenu
     * can set it back to false, and the menu uses it to ignore taps once the post is already a
     * favorite.
     */
    private var isFavorite = false
    /**
     * Assigned in onCreate after the null check and replaced by the receiver on
     * "click_same_author_post". Every view setup and request reads it, so anything that runs
     * before that assignment would throw.
     */
    private lateinit var post: Post
    private lateinit var adapter: SearchAuthorRecyclerViewAdapter
    private lateinit var mcAdapter: SearchAuthorRecyclerViewAdapter
    private lateinit var authorTitle: TextView
    private lateinit var mcTitle: RelativeLayout
    private lateinit var commentAdapter: CommentRecyclerAdapter
    private lateinit var commentViewModel: CommentViewModel
    /**
     * Zero-based comment page. onCreate requests page 0, loadMore increments before each request,
     * and a post switch resets it to 0.
     */
    private var indexLoad = 0
    /**
     * Created only when the Facebook share item is tapped, so onActivityResult checks
     * isInitialized before forwarding to it.
     */
    private lateinit var callbackManager: CallbackManager
    /**
     * Set true by the "comment_loadmore" broadcast and false by "hide_bottom_loader". Unlike the
     * other state it is public.
     */
    var isLoadMore = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_post_info)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        // The !! holds because setSupportActionBar installed the toolbar on the line above.
        val ab = supportActionBar!!
        ab.setDisplayHomeAsUpEnabled(true)

        //first run
        val pref = getSharedPreferences("first_launch", MODE_PRIVATE)
        // Only flips "first" to false on the first run, and nothing else in this activity depends
        // on it.
        if (pref.getBoolean("first", true)) {
            val editor = pref.edit()
            editor.putBoolean("first", false)
            editor.apply()
        }


        // Must run before onSetupInterface, because ratio sizes the post image there.
        initFontScale()
        // With no current post the activity closes, and the return keeps the rest of onCreate,
        // which dereferences post, from running.
        if (PostSingleton.instance.post == null) { finish(); return }
        post = PostSingleton.instance.post!!


        //comment adapter
        val commentLayoutManager = LinearLayoutManager(applicationContext)
        val commentRecyclerView = findViewById<RecyclerView>(R.id.comment_recyclerview)
        commentRecyclerView.layoutManager = commentLayoutManager
        // Starts with a null list; comment pages are appended later by the LiveData observer.
        commentAdapter = CommentRecyclerAdapter(applicationContext, null)
        commentRecyclerView.adapter = commentAdapter
        // The listener is given this activity, so it can reach public members such as loadMore and
        // isLoadMore.
        commentRecyclerView.addOnScrollListener(LoadMoreScrollListener(commentLayoutManager, this))




        // Needs post and ratio to be set already. favoriteItem is still null at this point, so the
        // icon refresh inside is skipped until the menu exists.
        onSetupInterface()

        onSetupComment()
        authorTitle = findViewById(R.id.same_author)
        val authorRecyclerView = findViewById<RecyclerView>(R.id.author_recyclerview)
        // Width in pixels × 0.0625 ÷ densityDpi. For example, 1080 px at 420 dpi gives 67.5 ÷ 420
        // ≈ 0.16, which toInt truncates to 0.
        val spacingInPixels: Int = (Resources.getSystem().displayMetrics.widthPixels * 0.0625 / Resources.getSystem().displayMetrics.densityDpi).toInt()
        authorRecyclerView.addItemDecoration(GridSpacingItemDecoration(4, spacingInPixels, true))
        adapter = SearchAuthorRecyclerViewAdapter(this, null)
        authorRecyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        authorRecyclerView.adapter = adapter
        // Requests the same-author list right away. author must be non-null here, or !! throws.
        setRecyclerViewAdapter(post.author!!)

        mcTitle = findViewById(R.id.mc_layout)
        val mcRecyclerView = findViewById<RecyclerView>(R.id.mc_recyclerview)
        mcAdapter = SearchAuthorRecyclerViewAdapter(this, null)
        mcRecyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        mcRecyclerView.adapter = mcAdapter

        val pref1 = getSharedPreferences("user_infor", Context.MODE_PRIVATE)
        // The same-MC list is only requested when "unlocked" is true. Otherwise mcTitle keeps
        // whatever visibility the layout gives it.
        val audiolike = pref1.getBoolean("unlocked", false)
        if (audiolike)
            // The query sent is the post ID as a string, not a name.
            setMCRecyclerViewAdapter(post.pID.toString())

        // One filter carries all five actions, and the receiver below branches on intent.action.
        // LocalBroadcastManager delivers only within this app's process.
        val filter = IntentFilter("click_same_author_post")
        filter.addAction("controller_play_pause_from_notify")
        filter.addAction("STOP_SERVICE")
        filter.addAction("hide_bottom_loader")
        filter.addAction("comment_loadmore")
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, filter)

        // ViewModelProvider(this) scopes the view model to this activity, so it outlives
        // configuration changes, although onCreate asks for page 0 again each time it runs.
        commentViewModel = ViewModelProvider(this).get(CommentViewModel::class.java)
        // Page index 0 is loaded here. Later pages come from loadMore, and the receiver's post
        // switch starts again from 0.
        val commentLiveData = commentViewModel.getComments(post.pID, indexLoad)
        // Each emission is appended rather than replacing the list. Observing with this ties
        // delivery to the activity's lifecycle.
        commentLiveData.observe(this, Observer { comments ->
            commentAdapter.addListComment(comments)
        })
        val loadingLiveData = commentViewModel.getCountComment()
        // Each count update rewrites the comment header through loadingComment.
        loadingLiveData.observe(this, Observer { count ->
            loadingComment(count)
        })
        // A second listener on the same RecyclerView; both receive every scroll event.
        commentRecyclerView.addOnScrollListener(ScrollPositionListener(commentLayoutManager, this))

        // When a track was already loaded earlier, the controller bar shows its title and author.
        // A paused track shows the ic_music_player_controller icon and a playing one shows the
        // pause icon, the same logic as in onActivityResult.
        if (PostSingleton.instance.audioTrack != null) {
            val controllerLayout = findViewById<RelativeLayout>(R.id.bottom_layout)
            val title = findViewById<TextView>(R.id.title_controller_layout)
            val author = findViewById<TextView>(R.id.author_controller_layout)
            val audiobook = PostSingleton.instance.audioTrack!!
            title.text = audiobook.title
            author.text = audiobook.author
            val controller = findViewById<ImageView>(R.id.controller_button)
            controllerLayout.visibility = View.VISIBLE
            if (PostSingleton.instance.isPause)
                controller.setImageResource(R.drawable.ic_music_player_controller)
            else
                controller.setImageResource(R.drawable.ic_music_player_controller_pause)
        }

        // Ads are only set up when a connection is available.
        if (isInternetAvailable(this)) {
            adFunction(this, this)
        }

    }

    /**
     * Increments before requesting, so the page 0 requested in onCreate is not fetched twice.
     * After two calls the request is for page 2.
     */
    fun loadMore(){
        indexLoad += 1
        commentViewModel.loadMoreCommnent(post.pID, indexLoad)
    }

    private fun loadingComment(count: Int) {
        var size = "(" + count.toString() + ")"
        // A count of 12 gives "(12) Bình Luận".
        findViewById<TextView>(R.id.comment_title).text = "$size Bình Luận"
    }

    private fun setRecyclerViewAdapter(query_author: String) {
        // The coroutine only reads preferences and queues the request. The listeners below run
        // whenever Volley delivers the result.
        GlobalScope.launch {
            val sharedPref = getSharedPreferences("user_infor", Context.MODE_PRIVATE)
            // Falls back to the built-in host when no domain has been saved.
            val domain = sharedPref.getString("domain", "backend.example")
            val requestURL = "https://$domain/vietnamese/android/bachtruyen_v4/get_posts_by_query_author.php"
            // Turns the JSON array into Post objects, reading every field as a string and parsing
            // the numeric ones. For example, "listeners_count":"1200" becomes views 1200. A
            // missing key or a non-numeric value throws, the catch drops the whole list, and the
            // title stays hidden.
            val responseListener = Response.Listener<String> { response ->
                try {
                    val responseArray = JSONArray(response)
                    val posts = ArrayList<Post>()
                    for (i in 0 until responseArray.length()) {
                        val pID = Integer.parseInt(responseArray.getJSONObject(i).getString("ID"))
                        val title = responseArray.getJSONObject(i).getString("post_title")
                        val author = responseArray.getJSONObject(i).getString("author_name")
                        val content = responseArray.getJSONObject(i).getString("post_content")
                        val terms = responseArray.getJSONObject(i).getString("terms")
                        val thumbnailLink = responseArray.getJSONObject(i).getString("thumbnail_link")
                        val posterLink = responseArray.getJSONObject(i).getString("poster_image")
                        val views = Integer.parseInt(responseArray.getJSONObject(i).getString("listeners_count"))
                        val rate = java.lang.Float.parseFloat(responseArray.getJSONObject(i).getString("post_rating"))
                        val rateCount = Integer.parseInt(responseArray.getJSONObject(i).getString("rating_count"))
                        val audioLink = responseArray.getJSONObject(i).getString("links")
                        val soundCloudLink = responseArray.getJSONObject(i).getString("soundcloud")
                        val chapterCount = Integer.parseInt(responseArray.getJSONObject(i).getString("number_of_chapter"))
                        val archiveLink = responseArray.getJSONObject(i).getString("archive_link")
                        val slugTitle = responseArray.getJSONObject(i).getString("slug_title")
                        // "full" of "1" gives isFull 1, which onSetupInterface later shows as the
                        // hoan_thanh status.
                        val isFull = Integer.parseInt(responseArray.getJSONObject(i).getString("full"))
                        // This local post shadows the activity field, so the field is untouched.
                        // The thirteenth argument is always 0 and the category is always
                        // "Audiobooks".
                        val post = Post(pID, title, author, content, terms, thumbnailLink, posterLink, views, rate, rateCount, audioLink, soundCloudLink, 0, chapterCount, archiveLink, slugTitle, isFull, "Audiobooks")
                        posts.add(post)
                    }
                    adapter.setPosts(posts)
                    // The title becomes visible after any successful parse, including an empty
                    // array, where setPosts receives an empty list.
                    authorTitle.visibility = View.VISIBLE
                } catch (e : Exception) {
                    e.printStackTrace()
                }
            }
            // Failures are only logged, and the title keeps its layout visibility.
            val errorListener = Response.ErrorListener {
                Log.d("TAG", "Error")
            }
            val postRequest = GetPostsByAuthorRequest(requestURL, query_author, responseListener, errorListener)
            val queue = RequestQueueSingleton.getInstance(applicationContext)
            queue.add(postRequest)
        }
    }

    private fun setMCRecyclerViewAdapter(query_mc: String) {
        // Mirrors setRecyclerViewAdapter but uses the MC endpoint, with the post ID as the query,
        // and fills mcAdapter and mcTitle.
        GlobalScope.launch {
            val sharedPref = getSharedPreferences("user_infor", Context.MODE_PRIVATE)
            val domain = sharedPref.getString("domain", "backend.example")
            val requestURL = "https://$domain/vietnamese/android/bachtruyen_v4/get_posts_by_query_mc.php"
            val responseListener = Response.Listener<String> { response ->
                try {
                    // Any parse error drops the whole list and leaves mcTitle unchanged. A
                    // successful parse, even of an empty array, shows it.
                    val responseArray = JSONArray(response)
                    val posts = ArrayList<Post>()
                    for (i in 0 until responseArray.length()) {
                        val pID = Integer.parseInt(responseArray.getJSONObject(i).getString("ID"))
                        val title = responseArray.getJSONObject(i).getString("post_title")
                        val author = responseArray.getJSONObject(i).getString("author_name")
                        val content = responseArray.getJSONObject(i).getString("post_content")
                        val terms = responseArray.getJSONObject(i).getString("terms")
                        val thumbnailLink = responseArray.getJSONObject(i).getString("thumbnail_link")
                        val posterLink = responseArray.getJSONObject(i).getString("poster_image")
                        val views = Integer.parseInt(responseArray.getJSONObject(i).getString("listeners_count"))
                        val rate = java.lang.Float.parseFloat(responseArray.getJSONObject(i).getString("post_rating"))
                        val rateCount = Integer.parseInt(responseArray.getJSONObject(i).getString("rating_count"))
                        val audioLink = responseArray.getJSONObject(i).getString("links")
                        val soundCloudLink = responseArray.getJSONObject(i).getString("soundcloud")
                        val chapterCount = Integer.parseInt(responseArray.getJSONObject(i).getString("number_of_chapter"))
                        val archiveLink = responseArray.getJSONObject(i).getString("archive_link")
                        val slugTitle = responseArray.getJSONObject(i).getString("slug_title")
                        val isFull = Integer.parseInt(responseArray.getJSONObject(i).getString("full"))
                        val post = Post(pID, title, author, content, terms, thumbnailLink, posterLink, views, rate, rateCount, audioLink, soundCloudLink, 0, chapterCount, archiveLink, slugTitle, isFull, "Audiobooks")
                        posts.add(post)
                    }
                    mcAdapter.setPosts(posts)
                    mcTitle.visibility = View.VISIBLE
                } catch (e : Exception) {
                    e.printStackTrace()
                }
            }
            val errorListener = Response.ErrorListener {
                Log.d("TAG", "Error")
            }
            val postRequest = GetPostsByMCRequest(requestURL, query_mc, responseListener, errorListener)
            val queue = RequestQueueSingleton.getInstance(applicationContext)
            queue.add(postRequest)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.info_menu, menu)
        // Captured so the favorite icon can be changed later. The menu is built after onCreate, so
        // post is already set here.
        favoriteItem = menu.findItem(R.id.favorite)
        settingFavoriteItemMenu()
        return super.onCreateOptionsMenu(menu)
    }

    private fun settingFavoriteItemMenu() {
        val repository = PostRepository(applicationContext)
        // A non-empty result for this pID means the post is stored as a favorite.
        val favoritePosts = repository.checkFavoritePosts(post.pID)
        if (!favoritePosts.isEmpty()) {
            isFavorite = true
            favoriteItem!!.setIcon(R.drawable.ic_favorite_selected_24dp)
        } else {
            isFavorite = false
            favoriteItem!!.setIcon(R.drawable.ic_favorite_border_white_24dp)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Up navigation goes through onBackPressed, so the caller also gets RESULT_OK.
            android.R.id.home -> {
                onBackPressed()
            }
            R.id.favorite -> {
                // Tapping only adds. When the post is already a favorite the tap is ignored.
                if (!isFavorite) {
                    favoriteBookMark()
                }
            }
            R.id.shared_facebook -> {
                // Each tap creates a new CallbackManager, replacing the earlier one, and
                // onActivityResult forwards to the latest.
                callbackManager = CallbackManager.Factory.create()
                val shareDialog = ShareDialog(this)

                // When link content can't be shown, no dialog appears, but the callback below is
                // still registered.
                if (ShareDialog.canShow(ShareLinkContent::class.java)) {
                    val title = post.title
                    val author = post.author
                    val content = post.content

                    // Three lines: title, author and content.
                    val text = "$title\n$author\n$content"
                    val linkContent = ShareLinkContent.Builder()
                            .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=com.veldelix"))
                            .setQuote(text)
                            .setShareHashtag(ShareHashtag.Builder()
                                    .setHashtag("#TruyenAudio")
                                    .build())
                            .build()
                    // The shared link is the store listing, not the post itself. The quote carries
                    // the post's text.
                    shareDialog.show(linkContent)
                }
                // Registered after show, on the same dialog. Results come back through
                // onActivityResult and callbackManager.
                shareDialog.registerCallback(callbackManager, ShareCallback())
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun favoriteBookMark() {
        val repository = PostRepository(applicationContext)
        // Marks the post as a favorite right after calling insertPosts, without checking any
        // result.
        repository.insertPosts(convertPost(post), 1)
        isFavorite = true
        favoriteItem!!.setIcon(R.drawable.ic_favorite_selected_24dp)
        Toast.makeText(applicationContext, "Đã thêm vào danh sách yêu thích!", Toast.LENGTH_LONG).show()
    }

    /**
     * Sets fontScale to ratio and scaledDensity to ratio × density, then copies the metrics into
     * the base context's resources. For example, ratio 0.875 at density 2 gives a scaledDensity of
     * 1.75, so 16sp text becomes 28 px instead of 32.
     */
    private fun initFontScale() {
        val metrics = Resources.getSystem().displayMetrics
        ratio = metrics.widthPixels / (411.4f * metrics.density)
        val configuration: Configuration = resources.configuration
        configuration.fontScale = ratio

        metrics.scaledDensity = configuration.fontScale * metrics.density
        baseContext.applicationContext.createConfigurationContext(configuration)

        baseContext.resources.displayMetrics.setTo(metrics)
    }

    /**
     * Called from onCreate and again when the receiver switches posts. It overwrites every field
     * it sets, so repeated calls leave no stale text.
     */
    private fun onSetupInterface() {
        ratingBar = findViewById(R.id.rating)
        ratingBar.rating = post.rating
        val postImage = findViewById<ImageView>(R.id.post_image)
        onSetPostImage(postImage)
        val postTitle = findViewById<TextView>(R.id.post_title)
        postTitle.text = post.title
        val author = findViewById<TextView>(R.id.author)
        author.text = post.author
        val termTextView = findViewById<TextView>(R.id.term)
        // terms is placed into the HTML unescaped, so any markup in it is rendered.
        termTextView.text = Html.fromHtml("<b>Thể Loại: </b>" + post.terms)
        val statusTextView = findViewById<TextView>(R.id.status)
        // Only isFull == 1 counts as finished; any other value shows the dang_ra string.
        if (post.isFull == 1) {
            statusTextView.text = applicationContext.resources.getString(R.string.hoan_thanh)
        } else {
            statusTextView.text = applicationContext.resources.getString(R.string.dang_ra)
        }
        val rateTextView = findViewById<TextView>(R.id.rate_number)
        rateTextView.text = "(" + post.rateCount + " lượt đánh giá)"
        val contentTextView = findViewById<JustifiedTextView>(R.id.content)
        // Newlines become <br /> because Html.fromHtml treats raw newlines as ordinary whitespace.
        // content must be non-null, or !! throws.
        contentTextView.text = Html.fromHtml("<b>Giới Thiệu: </b>" + post.content!!.replace("\n", "<br />"))

        val dp100 = resources.getDimension(R.dimen.dp100).toInt()
        val dp150 = resources.getDimension(R.dimen.dp150).toInt()
        // For example, 100dp at density 2 is 200 px, and with a ratio of 0.875 the image becomes
        // 175 px wide and 262 px tall (150dp gives 300 px × 0.875 = 262.5, truncated).
        postImage.layoutParams.width = (dp100 * ratio).toInt()
        postImage.layoutParams.height = (dp150 * ratio).toInt()
        postImage.requestLayout()

        // Only refreshes the icon when the menu already exists, which is the case after a post
        // switch from the receiver.
        if (favoriteItem != null) settingFavoriteItemMenu()

    }

    private fun onSetupComment() {
        val comment = findViewById<EditText>(R.id.comment_edit)
        val sendImage = findViewById<ImageView>(R.id.icon_send)

        // Given the send icon, so the watcher can change it as the text changes.
        comment.addTextChangedListener(CommentWatcher(sendImage))
    }

    private fun onSetPostImage(postImage: ImageView) {
        val context = applicationContext
        val cw = ContextWrapper(context)
        val directory = cw.getDir("audiobooks_thumbnails", Context.MODE_PRIVATE)
        // For example, pID 42 gives audiobook_42.jpg in the app-private "audiobooks_thumbnails"
        // directory.
        val mypath = File(directory, "audiobook_" + post.pID + ".jpg")

        if (mypath.exists()) {
            // decodeFile returns null for an unreadable file, and setImageBitmap(null) then clears
            // the image.
            val myBitmap = BitmapFactory.decodeFile(mypath.absolutePath)
            postImage.setImageBitmap(myBitmap)
        } else {
            val pref = getSharedPreferences("user_infor", Context.MODE_PRIVATE)
            val domain = pref.getString("domain", "backend.example") // getting String
            val link = "https://" + domain + "/vietnamese/images/vietnamese/" + post.thumbnailLink
            val name = "" + post.pID
            // When no cached file exists, the thumbnail URL is built from the saved domain and
            // handed to DownloadImage with the bare post ID as its name.
            DownloadImage(context, postImage, link, name, 2)
        }
    }

    /**
     * Stops any running player service first, then makes the shown post the current track, resets
     * speed to 1 and counts a view. PlayerActivity opens under request 1001 so that
     * onActivityResult refreshes the controller bar.
     */
    fun onPlayAudioBook(view: View) {
        val serverName = this.resources.getString(R.string.player_server)
        if (isPlayerServiceRunning(serverName)) {
            val stopIntent = Intent(applicationContext, AbPlayerService::class.java)
            stopService(stopIntent)
        }
        PostSingleton.instance.audioTrack = PostSingleton.instance.post
        PostSingleton.instance.speed = 1f
        updateView(post.pID)
        val intent = Intent(applicationContext, PlayerActivity::class.java)
        startActivityForResult(intent, 1001)
    }

    @Suppress("DEPRECATION")
    private fun isPlayerServiceRunning(serviceClassname: String): Boolean {
        val manager = this.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClassname == service.service.className) {
                return true
            }
        }
        return false
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The controller bar is refreshed only for a successful player result with a track set.
        // Every other result goes to the Facebook callback, if one was created.
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK && PostSingleton.instance.audioTrack != null) {
            val controllerLayout = findViewById<RelativeLayout>(R.id.bottom_layout)
            val title = findViewById<TextView>(R.id.title_controller_layout)
            val author = findViewById<TextView>(R.id.author_controller_layout)
            val audiobook = PostSingleton.instance.audioTrack!!
            title.text = audiobook.title
            author.text = audiobook.author
            val controller = findViewById<ImageView>(R.id.controller_button)
            controllerLayout.visibility = View.VISIBLE
            if (PostSingleton.instance.isPause)
                controller.setImageResource(R.drawable.ic_music_player_controller)
            else
                controller.setImageResource(R.drawable.ic_music_player_controller_pause)
        } else if (::callbackManager.isInitialized) {
            callbackManager.onActivityResult(requestCode, resultCode, data)
        }
        val userInfor = getSharedPreferences("user_infor", Context.MODE_PRIVATE)
        val showRateDialogAgain = userInfor.getBoolean("show_rate_dialog_again", true)
        // A default of 0 means the dialog can appear on the first result. After that it is pushed
        // 86,400,000 ms (24 hours) ahead each time it shows.
        val rateTime = userInfor.getLong("rate_time", 0)
        // This check runs after every activity result, whatever the request code.
        if (showRateDialogAgain && rateTime < System.currentTimeMillis()) {
            // ask again one day later
            userInfor.edit().putLong("rate_time", System.currentTimeMillis() + 86400000).apply()
            RatingDialog.showRateAppDialogNormal(this.supportFragmentManager, this, "feedback@mail.example")
        }
    }

    public override fun onBackPressed() {
        // Setting RESULT_OK before finishing gives the caller an OK result on both back and Up.
        setResult(Activity.RESULT_OK, null)
        super.onBackPressed()
    }

    override fun onDestroy() {
        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver)
        super.onDestroy()
    }

    fun onControllerPlayer(view: View) {
        // The icon changed below is the controller button's, whichever view fired the click.
        val controller = findViewById<ImageView>(R.id.controller_button)
        val serverName = this.resources.getString(R.string.player_server)
        // When the service isn't running, the tap opens the player instead of toggling.
        if (!isPlayerServiceRunning(serverName)) {
            val intent = Intent(this, PlayerActivity::class.java)
            startActivityForResult(intent, 1001)
        } else if (PostSingleton.instance.isPause) {
            controller.setImageResource(R.drawable.ic_music_player_controller_pause)
            PostSingleton.instance.isPause = false
            LocalBroadcastManager.getInstance(this)
                    .sendBroadcast(Intent("controller_play_pause"))
        } else {
            controller.setImageResource(R.drawable.ic_music_player_controller)
            PostSingleton.instance.isPause = true
            LocalBroadcastManager.getInstance(this)
                    .sendBroadcast(Intent("controller_play_pause"))
        }
    }

    fun onPrevPlayer(view: View) {
        // Sent without checking whether the player service is running.
        LocalBroadcastManager.getInstance(this)
                .sendBroadcast(Intent("prev_play"))
    }

    fun onNextPlayer(view: View) {
        // Sent without checking whether the player service is running.
        LocalBroadcastManager.getInstance(this)
                .sendBroadcast(Intent("next_play"))
    }

    fun onLauncherActivityFromControllerLayout(view: View) {
        val intent = Intent(this, PlayerActivity::class.java)
        // Uses request 1001, so returning from the player refreshes the bar.
        startActivityForResult(intent, 1001)
    }

    fun onSendComment(view: View) {
        val sharedPref = getSharedPreferences("user_infor", Context.MODE_PRIVATE)
        // Commenting requires the "signed" preference.
        val signed = sharedPref.getBoolean("signed", false)
        if (signed) {
            val comment = findViewById<EditText>(R.id.comment_edit)
            // Only an exactly empty string is rejected, so whitespace-only text is still sent.
            if (comment.text.toString() != "") {
                // Captured now because the listeners run after the field is cleared below.
                val commentContent = comment.text.toString()
                val responseListener = Response.Listener<String> { response ->
                    if (response != "") {
                        val c = Calendar.getInstance()
                        val df = SimpleDateFormat("yyyy-MM-dd")
                        val formattedDate = df.format(c.time)
                        val newComment = Comment(
                                Integer.parseInt(response),
                                sharedPref.getString("id", "")!!,
                                sharedPref.getString("name", "")!!,
                                commentContent,
                                0, formattedDate,
                                null)
                        commentAdapter.addComment(newComment)
                    }
                }
                // On a network error the comment is still added locally, with ID 0.
                val errorListener = Response.ErrorListener {
                    val c = Calendar.getInstance()
                    val df = SimpleDateFormat("yyyy-MM-dd")
                    val formattedDate = df.format(c.time)
                    val newComment =
                            Comment(0, sharedPref.getString("id", "")!!, sharedPref.getString("name", "")!!,
                                    commentContent, 0, formattedDate, null)
                    commentAdapter.addComment(newComment)
                }
                val pref = getSharedPreferences("user_infor", Context.MODE_PRIVATE)
                val domain =
                        pref.getString("domain", "backend.example") // getting String
                val requestURL = ("https://$domain/vietnamese/android/bachtruyen_v4/insert_comment_request.php")
                // Reads the field again here, before the clear below, so the same text is sent.
                val request = InsertCommentRequest(requestURL,
                        post.pID.toString(), comment.text.toString(),
                        sharedPref.getString("name", "")!!,
                        sharedPref.getString("id", "")!!, responseListener, errorListener)
                val queue = RequestQueueSingleton.getInstance(applicationContext)
                queue.add(request)
                // Cleared right after queuing, without waiting for the response.
                comment.setText("")

            } else {
                Toast.makeText(applicationContext, "Nhập nội dung bình luận", Toast.LENGTH_LONG).show()
            }
        } else {
            Toast.makeText(applicationContext, "Bạn cần đăng nhập tài khoản để có thể bình luận audiobook này.", Toast.LENGTH_LONG).show()
            val context = applicationContext
            // NEW_TASK is added because the login activity is started through the application
            // context.
            val intent = Intent(context, LoginFaceBookActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        }
    }

    private val broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Takes the new post from the singleton, clears the comments, restarts paging at page
            // 0 and refreshes the views. The related-post lists are not reloaded.
            if (intent.action == "click_same_author_post") {
                post = PostSingleton.instance.post!!
                commentAdapter.resetList()
                indexLoad = 0
                commentViewModel.loadMoreCommnent(post.pID, indexLoad)
                onSetupInterface()
            } else if (intent.action == "controller_play_pause_from_notify") {
                val controller = findViewById<ImageView>(R.id.controller_button)
                if (PostSingleton.instance.isPause)
                    controller.setImageResource(R.drawable.ic_music_player_controller)
                else
                    controller.setImageResource(R.drawable.ic_music_player_controller_pause)
            } else if (intent.action == "STOP_SERVICE") {
                // A stopped service counts as paused, so the next controller tap checks the
                // service state first.
                PostSingleton.instance.isPause = true
                val controller = findViewById<ImageView>(R.id.controller_button)
                controller.setImageResource(R.drawable.ic_music_player_controller)
            } else if (intent.action == "comment_loadmore"){
                isLoadMore = true
            } else if (intent.action == "hide_bottom_loader") {
                isLoadMore = false
            }
        }
    }

    fun onSearchMcSame(view: View) {
        val intent = Intent(this, SearchActivity::class.java)
        // The query is the post ID and the type is "2". This activity finishes right after
        // starting the search screen, so it leaves the back stack.
        intent.putExtra("query", post.pID.toString())
        intent.putExtra("title", "Truyện Mới")
        intent.putExtra("type", "2")
        startActivityForResult(intent, 1001)
        finish()
    }

    private fun updateView(post_id: Int) {
        // Counts a view only when online. The response body is ignored, and errors are only
        // logged.
        if (isInternetAvailable(this)) {
            val pref = getSharedPreferences("user_infor", Context.MODE_PRIVATE)
            val domain = pref.getString("domain", "backend.example")
            val requestURL = ("https://$domain/vietnamese/android/bachtruyen_v4/update_view_request.php")
            val responseListener = Response.Listener<String> {

            }
            val errorListener = Response.ErrorListener {
                Log.d("TAG", "ERROR")
            }
            val postRequest = UpdateViewRequest(requestURL, post_id.toString(), responseListener, errorListener)
            val mQueue = RequestQueueSingleton.getInstance(applicationContext)
            mQueue.add(postRequest)
        }
    }


}
