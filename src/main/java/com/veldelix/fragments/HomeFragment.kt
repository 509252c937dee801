/*
 * Builds an audiobook home screen. The header shows either one ad from a rotating set of sources
 * or a five-page swipe carousel. Below it, six RecyclerViews are fed by HomeViewModel LiveData,
 * and there are shortcut buttons to other activities, a sign-in area and a notification badge.
 * When online, it sends two Volley requests: one asks which bookmarked books changed, and one
 * fetches an HTML notice. The update response rewrites local Post rows, bookmarks and the stored
 * player state, and raises the badge count kept in the "user_infor" preferences. The badge view
 * and the indicator map are set in onCreateView, so the response handlers, sendData and the page
 * listener all need that view to exist.
 */
package com.veldelix.fragments

import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.res.Resources
import android.graphics.BitmapFactory
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager

import com.android.volley.Response
import com.veldelix.utils.RequestQueueSingleton
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.nativeAds.MaxNativeAdListener
import com.applovin.mediation.nativeAds.MaxNativeAdLoader
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.veldelix.ArtistActivity
import com.veldelix.CategoryActivity
import com.veldelix.ChannelActivity
import com.veldelix.LoginFaceBookActivity
import com.veldelix.MainActivity
import com.veldelix.NotificationActivity
import com.veldelix.R
import com.veldelix.SearchActivity
import com.veldelix.database.HomeViewModel
import com.veldelix.database.Post
import com.veldelix.database.PostRepository
import com.veldelix.database.bookmark.Bookmark
import com.veldelix.database.bookmark.BookmarkRepository
import com.veldelix.fragments.homeswipe.FragmentSwipeHomeAdapter
import com.veldelix.stringrequest.GetNoticeRequest
import com.veldelix.stringrequest.UpdatePostRequest
import com.veldelix.utils.GridSpacingItemDecoration
import com.veldelix.utils.ListRecyclerViewAdapter
import com.veldelix.utils.ThumbRecyclerViewAdapter
import com.veldelix.utils.isInternetAvailable
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.safedk.android.utils.Logger
import com.unity3d.ads.IUnityAdsInitializationListener
import com.unity3d.ads.UnityAds
import com.unity3d.services.banners.BannerView
import com.unity3d.services.banners.UnityBannerSize

import de.hdodenhof.circleimageview.CircleImageView

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/**
 * Also receives sendData calls from the host through MainActivity.DataFromActivityToFragment;
 * those calls can only hide the badge.
 */
class HomeFragment : Fragment(), MainActivity.DataFromActivityToFragment {
    private var viewPager: ViewPager? = null
    private var adLayout: RelativeLayout? = null
    private var header: RelativeLayout? = null
    /**
     * Badge count shared by two methods: checkingUpdateBooks reloads it from the "notification"
     * preference, and updatePosts adds the number of returned books and writes it back.
     */
    private var numberNotification = 0
    private var notificationTextview: TextView? = null
    /**
     * Read from the "first_launch" preferences with a default of true. It is passed to setPosts of
     * every list adapter except the hot grid, which always gets false.
     */
    internal var firstLaunch = false
    /**
     * View ID of the carousel indicator dot currently drawn white; starts at state_1.
     */
    internal var stateID = R.id.state_1
    /**
     * Maps each indicator dot's view ID to its ImageView. It is filled by onAddMapStateImage at
     * the end of onCreateView and walked on every page change.
     */
    internal val imageMap = HashMap<Int, ImageView>()
    /**
     * Index of the selected carousel page, 0 to 4 once a page has been selected; starts at 2.
     */
    internal var currentPage = 2

    /**
     * Builds the whole screen once per view creation. Every observer is tied to
     * viewLifecycleOwner, so updates stop when this view is destroyed and restart with the next
     * one.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_home, container, false)
        val isInternetAvail: Boolean
        adLayout = view.findViewById(R.id.ad_container)
        viewPager = view.findViewById(R.id.frag_swipe)
        header = view.findViewById(R.id.frag_header)
        val viewModel = ViewModelProvider(this).get(HomeViewModel::class.java)
        // The variable is reused: first for the "first_launch" store, then repointed at
        // "user_infor". Every later read in this method, including the sign-in check, uses
        // "user_infor".
        var sharedPreferences = requireContext().getSharedPreferences("first_launch", Context.MODE_PRIVATE)
        firstLaunch = sharedPreferences.getBoolean("first", true)
        sharedPreferences = requireContext().getSharedPreferences("user_infor", Context.MODE_PRIVATE)
        val isShowAds = sharedPreferences.getBoolean("isShowAds", true)
        // An is_show_banner value of exactly 1 is the only value that counts against showing the
        // banner; the default is 0.
        val isShowBanner = sharedPreferences.getInt("is_show_banner", 0)
        val header_adBanner_time = sharedPreferences.getLong("header_adBanner_time", 0)
        isInternetAvail = isInternetAvailable(requireContext())
        // The ad path needs a connection, either isShowAds true or is_show_banner other than 1,
        // and a stored header_adBanner_time already in the past; the default of 0 counts as past.
        // On that path the carousel header is hidden and no carousel adapter is ever set.
        if (isInternetAvail && (isShowAds || isShowBanner != 1) && header_adBanner_time < System.currentTimeMillis()) {
            header!!.visibility = View.GONE
            bannerAd(view)
        } else {
            // Carousel height is 35% of the screen width in pixels. For example, 1080 × 0.35 = 378
            // px, truncated to an int.
            val height = (getScreenWidthPixels() * 0.35).toInt()
            val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height)
            header!!.layoutParams = params
            // Each emission of header posts builds a fresh adapter for five pages on the child
            // fragment manager and registers a page listener on the pager.
            viewModel.getHeaderPosts().observe(viewLifecycleOwner) { posts ->
                val fragmentSwipeHomeAdapter = FragmentSwipeHomeAdapter(
                    childFragmentManager, 5, posts)
                viewPager!!.adapter = fragmentSwipeHomeAdapter
                viewPager!!.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
                    override fun onPageScrollStateChanged(state: Int) {}
                    override fun onPageSelected(position: Int) {
                        // Page position n selects dot state_(n+1) and sets currentPage to n; for
                        // example, swiping to position 3 highlights state_4. Positions outside 0
                        // to 4 leave both values unchanged.
                        when (position) {
                            0 -> {
                                stateID = R.id.state_1
                                currentPage = 0
                            }
                            1 -> {
                                stateID = R.id.state_2
                                currentPage = 1
                            }
                            2 -> {
                                stateID = R.id.state_3
                                currentPage = 2
                            }
                            3 -> {
                                stateID = R.id.state_4
                                currentPage = 3
                            }
                            4 -> {
                                stateID = R.id.state_5
                                currentPage = 4
                            }
                        }
                        // Paints the selected dot white and every other mapped dot gray, so
                        // exactly one mapped dot is white after each selection.
                        for ((key, value) in imageMap) {
                            if (key == stateID) {
                                value.setImageResource(R.drawable.ic_state_record_white_24dp)
                            } else {
                                value.setImageResource(R.drawable.ic_state_record_gray_24dp)
                            }
                        }
                    }
                })
            }
        }

        val hotRecyler = view.findViewById<RecyclerView>(R.id.hot_recycler)
        val popularRecyler = view.findViewById<RecyclerView>(R.id.popular_recycler)
        val topRateRecyler = view.findViewById<RecyclerView>(R.id.topRate_recycler)
        val truyenMaRecyler = view.findViewById<RecyclerView>(R.id.truyenma_recycler)
        val tienHiepRecyler = view.findViewById<RecyclerView>(R.id.tienhiep_recycler)
        val newBookRecycler = view.findViewById<RecyclerView>(R.id.newBook_recycler)

        hotRecyler.setHasFixedSize(true)
        val spacing: Int
        // The spacing is the width in pixels × 0.0625, divided by densityDpi and truncated toward
        // zero. The same value goes to all five spacing decorations below, each with a span of 4
        // and edge spacing on.
        val displayMetrics = Resources.getSystem().displayMetrics
        val densityDpi = displayMetrics.densityDpi
        // grid spacing scaled from the screen width
        spacing = (displayMetrics.widthPixels * 0.0625 / densityDpi).toInt()
        // Only this list uses a four-column grid. The popular, ghost, tien hiep, top-rated and
        // newest lists scroll horizontally.
        hotRecyler.addItemDecoration(GridSpacingItemDecoration(4, spacing, true))
        val hotAdapter = ThumbRecyclerViewAdapter(requireContext())
        hotRecyler.layoutManager = GridLayoutManager(context, 4)
        hotRecyler.adapter = hotAdapter
        viewModel.getHotPosts().observe(viewLifecycleOwner) { posts -> hotAdapter.setPosts(posts, false) }
        popularRecyler.addItemDecoration(GridSpacingItemDecoration(4, spacing, true))
        val popularAdapter = ThumbRecyclerViewAdapter(requireContext())
        popularRecyler.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        popularRecyler.adapter = popularAdapter
        viewModel.getPopularPosts().observe(viewLifecycleOwner) { posts -> popularAdapter.setPosts(posts, firstLaunch) }
        truyenMaRecyler.addItemDecoration(GridSpacingItemDecoration(4, spacing, true))
        val truyenMaAdapter = ThumbRecyclerViewAdapter(requireContext())
        truyenMaRecyler.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        truyenMaRecyler.adapter = truyenMaAdapter
        viewModel.getMaPosts().observe(viewLifecycleOwner) { posts -> truyenMaAdapter.setPosts(posts, firstLaunch) }
        tienHiepRecyler.addItemDecoration(GridSpacingItemDecoration(4, spacing, true))
        val tienHiepAdapter = ThumbRecyclerViewAdapter(requireContext())
        tienHiepRecyler.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        tienHiepRecyler.adapter = tienHiepAdapter
        viewModel.getTienPosts().observe(viewLifecycleOwner) { posts -> tienHiepAdapter.setPosts(posts, firstLaunch) }
        topRateRecyler.addItemDecoration(GridSpacingItemDecoration(4, spacing, true))
        val topRateAdapter = ThumbRecyclerViewAdapter(requireContext())
        topRateRecyler.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        topRateRecyler.adapter = topRateAdapter
        viewModel.getTopRatePosts().observe(viewLifecycleOwner) { posts -> topRateAdapter.setPosts(posts, firstLaunch) }
        // The newest-books list uses the list-style adapter with null as its second argument and
        // gets no spacing decoration.
        val newBookAdapter = ListRecyclerViewAdapter(requireContext(), null)
        newBookRecycler.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        newBookRecycler.adapter = newBookAdapter
        viewModel.getNewPosts().observe(viewLifecycleOwner) { posts -> newBookAdapter.setPosts(posts, firstLaunch) }

        //Youtube Music
        view.findViewById<View>(R.id.youtubeMusic).setOnClickListener {
            val intent = Intent(context, ChannelActivity::class.java)
            // Started through the activity, so the result for code 1001 goes to the host activity
            // rather than to this fragment.
            startFragmentActivityForResult(requireActivity(), intent, 1001)
        }

        //Go to thong bao Activity
        view.findViewById<View>(R.id.notification).setOnClickListener {
            val intent = Intent(context, NotificationActivity::class.java)
            startFragmentActivityForResult(requireActivity(), intent, 1004)
        }

        //Login
        view.findViewById<View>(R.id.login).setOnClickListener {
            val intent = Intent(context, LoginFaceBookActivity::class.java)
            // Started through the fragment so that onActivityResult below receives code 1010 and
            // can refresh the sign-in area.
            startHomeFragmentForResult(this@HomeFragment, intent, 1010)
        }

        //Artists
        view.findViewById<View>(R.id.artist).setOnClickListener {
            // Connectivity is checked at click time. When offline, a long toast is shown and
            // nothing is started.
            if (isInternetAvailable(requireContext())) {
                val intent = Intent(context, ArtistActivity::class.java)
                startFragmentActivityForResult(requireActivity(), intent, 1001)
            } else Toast.makeText(requireContext(), "Không Có Kết Nối Mạng!", Toast.LENGTH_LONG).show()
        }
        notificationTextview = view.findViewById(R.id.number_notification)

        //cap nhat thong tin nguoi dung
        val user_name = view.findViewById<TextView>(R.id.username)
        val user_image = view.findViewById<ImageView>(R.id.iconLogin)
        val avatar: CircleImageView = view.findViewById(R.id.avatarLogin)
        val isSignedIn: Boolean
        // A missing "signed" key counts as signed out.
        isSignedIn = if (sharedPreferences.contains("signed")) {
            sharedPreferences.getBoolean("signed", false)
        } else {
            false
        }
        // When signed in, the avatar view is shown even if no saved picture exists. The name falls
        // back to the default string when no "name" is stored.
        if (isSignedIn) {
            user_image.visibility = View.GONE
            avatar.visibility = View.VISIBLE
            val name = sharedPreferences.getString("name", "Đăng Nhập")
            user_name.text = name
            val cw = ContextWrapper(context)
            // The profile picture is read from profile_user_image.jpg in the app-private directory
            // "audiobooks_thumbnails". If that file is absent, the avatar keeps its layout image.
            val directory = cw.getDir("audiobooks_thumbnails", Context.MODE_PRIVATE)
            val myPath = File(directory, "profile_user_image.jpg")
            if (sharedPreferences.contains("signed")) {
                val signed = sharedPreferences.getBoolean("signed", false)
                if (signed) {
                    if (myPath.exists()) {
                        val bitmap = BitmapFactory.decodeFile(myPath.absolutePath)
                        avatar.setImageBitmap(bitmap)
                        user_image.visibility = View.GONE
                        avatar.visibility = View.VISIBLE
                    }
                    val name = sharedPreferences.getString("name", "Đăng Nhập")
                    user_name.text = name
                }
            }
        }

        //Truyen Hàng Đầu
        view.findViewById<View>(R.id.hotMoreLayout).setOnClickListener {
            val intent = Intent(context, SearchActivity::class.java)
            // SearchActivity receives a query key, a title and type "0". The top-rated and newest
            // More buttons pass their own layout names as the query.
            intent.putExtra("query", "truyenhot")
            intent.putExtra("title", "Truyện Hay")
            intent.putExtra("type", "0")
            startFragmentActivityForResult(requireActivity(), intent, 1001)
        }

        //Truyenj Pho Bien
        view.findViewById<View>(R.id.popularMoreLayout).setOnClickListener {
            val intent = Intent(context, SearchActivity::class.java)
            intent.putExtra("query", "popular")
            intent.putExtra("title", "Top Nghe Nhiều")
            intent.putExtra("type", "0")
            startFragmentActivityForResult(requireActivity(), intent, 1001)
        }

        //Truyen Ma
        view.findViewById<View>(R.id.truyenmaMoreLayout).setOnClickListener {
            val intent = Intent(context, CategoryActivity::class.java)
            intent.putExtra("title", "Truyện Ma - Kinh Dị")
            // CategoryActivity receives a numeric category: 4 here and 3 for the tien hiep list.
            intent.putExtra("category", 4)
            startFragmentActivityForResult(requireActivity(), intent, 1001)
        }

        //Truyen Tien Hiep
        view.findViewById<View>(R.id.tienhiepMoreLayout).setOnClickListener {
            val intent = Intent(context, CategoryActivity::class.java)
            intent.putExtra("title", "Truyện Tiên Hiệp")
            intent.putExtra("category", 3)
            startFragmentActivityForResult(requireActivity(), intent, 1001)
        }

        //Truyen Rating
        view.findViewById<View>(R.id.topRateMoreLayout).setOnClickListener {
            val intent = Intent(context, SearchActivity::class.java)
            intent.putExtra("query", "topRateMoreLayout")
            intent.putExtra("title", "Top Đánh Giá")
            intent.putExtra("type", "0")
            startFragmentActivityForResult(requireActivity(), intent, 1001)
        }

        //Truyen moi
        view.findViewById<View>(R.id.newBookMoreLayout).setOnClickListener {
            val intent = Intent(context, SearchActivity::class.java)
            intent.putExtra("query", "newBookMoreLayout")
            intent.putExtra("title", "Truyện Mới")
            intent.putExtra("type", "0")
            startFragmentActivityForResult(requireActivity(), intent, 1001)
        }
        val mSwipeRefreshLayout = view.findViewById<SwipeRefreshLayout>(R.id.swiperefresh)
        // The spinner is cleared at once. The update request runs on in the background, and the
        // badge changes only when its response arrives.
        mSwipeRefreshLayout.setOnRefreshListener {
            checkingUpdateBooks()
            mSwipeRefreshLayout.isRefreshing = false
        }
        val isInternetConnected = isInternetAvailable(requireContext())
        // When offline, neither request is sent, and the stored badge count is not shown until a
        // refresh.
        if (isInternetConnected) {
            checkingUpdateBooks()
            getNoticeRequest()
        }

        // Filled after the observers are registered. The page listener only fires on user swipes
        // after the view is on screen, so it finds the map ready.
        onAddMapStateImage(view)
        return view
    }

    /**
     * Reads system-wide display metrics rather than this fragment's own resources.
     */
    private fun getScreenWidthPixels(): Int {
        val displayMetrics = Resources.getSystem().displayMetrics
        return displayMetrics.widthPixels
    }

    /**
     * Registers the five dots under their own view IDs, which are the same values the page
     * listener stores in stateID.
     */
    private fun onAddMapStateImage(v: View) {
        val state1 = v.findViewById<ImageView>(R.id.state_1)
        val state2 = v.findViewById<ImageView>(R.id.state_2)
        val state3 = v.findViewById<ImageView>(R.id.state_3)
        val state4 = v.findViewById<ImageView>(R.id.state_4)
        val state5 = v.findViewById<ImageView>(R.id.state_5)
        imageMap[R.id.state_1] = state1
        imageMap[R.id.state_2] = state2
        imageMap[R.id.state_3] = state3
        imageMap[R.id.state_4] = state4
        imageMap[R.id.state_5] = state5
    }

    /**
     * Shows the stored badge count if it is positive. It then collects the bookmarks returned by
     * getAudioBookNotFull and sends their IDs and chapter counts as two parallel comma-separated
     * strings. When there are no such bookmarks, no request is sent.
     */
    private fun checkingUpdateBooks() {
        val prefs = requireContext().getSharedPreferences("user_infor", Context.MODE_PRIVATE)
        numberNotification = prefs.getInt("notification", 0)
        if (numberNotification > 0) {
            notificationTextview!!.visibility = View.VISIBLE
            notificationTextview!!.text = numberNotification.toString()
        }
        val bookmarkRepository = BookmarkRepository(context)
        val listBookmark: List<Bookmark> = bookmarkRepository.getAudioBookNotFull()
        val requestID = StringBuilder()
        val listNumbers = StringBuilder()
        if (listBookmark.isNotEmpty()) {
            // Entry i of each string belongs to the same bookmark. For example, bookmarks (12, 30
            // chapters) and (40, 55 chapters) give "12,40" and "30,55".
            for (i in listBookmark.indices) {
                if (i == 0) {
                    requestID.append(listBookmark[i].getpID())
                    listNumbers.append(listBookmark[i].numberofchapter)
                } else {
                    requestID.append(",").append(listBookmark[i].getpID())
                    listNumbers.append(",").append(listBookmark[i].numberofchapter)
                }
            }
            val id = requestID.toString()
            val numbers = listNumbers.toString()
            updatePosts(id, numbers)
        }
    }

    /**
     * Posts both strings with UpdatePostRequest through the shared Volley queue. The response is
     * parsed as a JSON array with one object per returned book, whose numeric fields arrive as
     * strings and are converted with toInt or toFloat.
     */
    private fun updatePosts(id: String, numbers: String) {
        val responseListener = Response.Listener<String> { s ->
            try {
                val data = JSONArray(s)
                // The badge grows by the number of returned books and is saved before any entry is
                // processed. For example, a stored 2 plus 3 entries gives 5, even if a later entry
                // fails to parse.
                numberNotification += data.length()
                notificationTextview!!.visibility = View.VISIBLE
                val prefs = requireContext().getSharedPreferences("user_infor", Context.MODE_PRIVATE)
                val prefsEditor = prefs.edit()
                prefsEditor.putInt("notification", numberNotification)
                prefsEditor.apply()
                notificationTextview!!.text = numberNotification.toString()
                val repository = PostRepository(requireContext())
                Log.d("TAG", s)
                val sharedPreferences = requireContext().getSharedPreferences("audio_track", Context.MODE_PRIVATE)
                // The whole loop sits inside one try. The first entry whose fields are missing or
                // non-numeric stops the remaining entries, while rows written for earlier entries
                // stay.
                for (i in 0 until data.length()) {
                    val postId = data.getJSONObject(i).getString("ID").toInt()
                    val numberofchapter = data.getJSONObject(i).getString("number_of_chapter")
                    val isFull = data.getJSONObject(i).getString("full").toInt()

                    //update downloaded copies of this post
                    val postsDownloaded = repository.findPosts(postId)
                    // Template for refreshing existing local copies of this book; its iD and
                    // status are overwritten for each matching row below.
                    val updateposts = Post(1,
                            data.getJSONObject(i).getString("ID").toInt(),
                            data.getJSONObject(i).getString("post_title"),
                            data.getJSONObject(i).getString("author_name"),
                            data.getJSONObject(i).getString("post_content"),
                            data.getJSONObject(i).getString("terms"),
                            data.getJSONObject(i).getString("thumbnail_link"),
                            data.getJSONObject(i).getString("poster_image"),
                            data.getJSONObject(i).getString("listeners_count").toInt(),
                            data.getJSONObject(i).getString("post_rating").toFloat(),
                            data.getJSONObject(i).getString("rating_count").toInt(),
                            data.getJSONObject(i).getString("links"),
                            data.getJSONObject(i).getString("soundcloud"),
                            1,
                            data.getJSONObject(i).getString("number_of_chapter").toInt(),
                            data.getJSONObject(i).getString("archive_link"),
                            data.getJSONObject(i).getString("slug_title"),
                            data.getJSONObject(i).getString("full").toInt(),
                            "Audiobooks")
                    if (postsDownloaded.isNotEmpty()) {
                        val total = postsDownloaded.size
                        var postNotDownloaded: Post? = null
                        // For each local row with this ID, status below 4 is overwritten with
                        // server data while keeping the row's own iD and status. Status 4 is
                        // remembered, with the last such row winning, and deleted after the loop.
                        // Higher statuses are left alone.
                        for (j in 0 until total) {
                            val localID = postsDownloaded[j].iD
                            val status = postsDownloaded[j].status
                            if (status == 4) {
                                postNotDownloaded = postsDownloaded[j]
                            }
                            if (status < 4) {
                                updateposts.iD = localID
                                updateposts.status = status
                                repository.updatePosts(updateposts)
                            }
                        }
                        if (postNotDownloaded != null) {
                            repository.deletePost(postNotDownloaded)
                        }
                    }
                    // The cache stamp is today's date in the default locale: two-digit day,
                    // two-digit month and four-digit year, joined by hyphens.
                    val simpleDateFormat = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())
                    val dateCached = simpleDateFormat.format(Date())
                    val id = data.getJSONObject(i).getString("ID").toInt()
                    val posts = Post(id,
                            data.getJSONObject(i).getString("post_title"),
                            data.getJSONObject(i).getString("author_name"),
                            data.getJSONObject(i).getString("post_content"),
                            data.getJSONObject(i).getString("terms"),
                            data.getJSONObject(i).getString("thumbnail_link"),
                            data.getJSONObject(i).getString("poster_image"),
                            data.getJSONObject(i).getString("listeners_count").toInt(),
                            data.getJSONObject(i).getString("post_rating").toFloat(),
                            data.getJSONObject(i).getString("rating_count").toInt(),
                            data.getJSONObject(i).getString("links"),
                            data.getJSONObject(i).getString("soundcloud"),
                            4,
                            data.getJSONObject(i).getString("number_of_chapter").toInt(),
                            data.getJSONObject(i).getString("archive_link"),
                            data.getJSONObject(i).getString("slug_title"),
                            data.getJSONObject(i).getString("full").toInt(),
                            dateCached)
                    // A fresh row with status 4 is inserted for every returned book, after any
                    // earlier status-4 row for it was deleted above.
                    repository.insertPosts(posts, 4)

                    // update bookmark
                    val bookmarkRepository = BookmarkRepository(context)
                    // Only the first bookmark found for this ID is updated, with the server's
                    // chapter count and full flag.
                    val listBookmark: List<Bookmark> = bookmarkRepository.getBookmarkByID(postId)
                    if (listBookmark.isNotEmpty()) {
                        val bookmark = listBookmark[0]
                        bookmark.numberofchapter = numberofchapter.toInt()
                        bookmark.isFull = isFull
                        bookmarkRepository.updateBookmark(bookmark)
                    }

                    //update sharedpreferences
                    if (sharedPreferences.getInt("post_id", 0) == data.getJSONObject(i).getString("ID").toInt()) {
                        // This book matches the post_id stored in "audio_track", so both
                        // chapter-count keys there receive the new number.
                        val sharedPreferencesEditor = sharedPreferences.edit()
                        sharedPreferencesEditor.putInt("chapters_count", data.getJSONObject(i).getString("number_of_chapter").toInt())
                        sharedPreferencesEditor.putInt("number_of_chapter", data.getJSONObject(i).getString("number_of_chapter").toInt())
                        sharedPreferencesEditor.apply()
                    }
                }
            } catch (e: Exception) {
            }
        }
        // Failures are only logged; the badge and local data stay as they were.
        val errorListener = Response.ErrorListener { Log.d("TAG", "ERROR") }
        // The host comes from the stored "domain" preference, with a built-in default when none is
        // saved.
        val link = "https://" + requireContext().getSharedPreferences("user_infor", Context.MODE_PRIVATE).getString("domain", "audiobooks.example") +  "/vietnamese/android/bachtruyen_v4/get_posts_to_update.php"
        val request = UpdatePostRequest(link, id, numbers, responseListener, errorListener)
        val queue = RequestQueueSingleton.getInstance(requireContext())
        queue.add(request)
    }

    /**
     * Acts only on request code 1010, the sign-in activity launched through
     * startHomeFragmentForResult.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val sharedPreferences = requireContext().getSharedPreferences("user_infor", Context.MODE_PRIVATE)

        //Login result
        if (requestCode == 1010) {
            // requireView throws if this fragment's view has been destroyed by the time the result
            // arrives.
            val user_name = requireView().findViewById<TextView>(R.id.username)
            val user_image = requireView().findViewById<ImageView>(R.id.iconLogin)
            val avatar: CircleImageView = requireView().findViewById(R.id.avatarLogin)
            val cw = ContextWrapper(context)
            val directory = cw.getDir("audiobooks_thumbnails", Context.MODE_PRIVATE)
            val myPath = File(directory, "profile_user_image.jpg")
            val signed = sharedPreferences.getBoolean("signed", false)
            // When signed in, it switches to the saved avatar only if the picture file exists and
            // shows the stored name. When signed out, it restores the icon and the login label
            // from resources.
            if (signed) {
                if (myPath.exists()) {
                    val bitmap = BitmapFactory.decodeFile(myPath.absolutePath)
                    avatar.setImageBitmap(bitmap)
                    user_image.visibility = View.GONE
                    avatar.visibility = View.VISIBLE
                }
                val name = sharedPreferences.getString("name", "Đăng Nhập")
                user_name.text = name
            } else {
                user_image.visibility = View.VISIBLE
                avatar.visibility = View.GONE
                user_name.text = resources.getString(R.string.loginLabel)
            }
        }
    }

    private fun getNoticeRequest() {
        // A reply that is blank after trimming spaces and control characters is ignored. Otherwise
        // the "notice" field of the JSON object is rendered as HTML into the notice view, which is
        // made visible. Any parse error is only printed.
        val responseListener = Response.Listener<String> { s ->
            if (s.trim { it <= ' ' } != "") {
                try {
                    val data = JSONObject(s)
                    val notice = requireView().findViewById<TextView>(R.id.notice)
                    notice.visibility = View.VISIBLE
                    notice.text = Html.fromHtml(data.getString("notice"))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        // Errors are only logged, so the notice view keeps its layout visibility.
        val errorListener = Response.ErrorListener { Log.d("TAG", "ERROR") }
        val link = "https://" + requireContext().getSharedPreferences("user_infor", Context.MODE_PRIVATE).getString("domain", "audiobooks.example") +  "/vietnamese/android/bachtruyen_v4/get_notice_requests.php"
        val request = GetNoticeRequest(link, responseListener, errorListener)
        val queue = RequestQueueSingleton.getInstance(requireContext())
        queue.add(request)
    }

    /**
     * Only hides the badge when the stored count is 0; it never shows it. It needs onCreateView to
     * have set notificationTextview.
     */
    override fun sendData() {
        val preferences = requireContext().getSharedPreferences("user_infor", Context.MODE_PRIVATE)
        val notif = preferences.getInt("notification", 0)
        if (notif == 0) {
            notificationTextview!!.visibility = View.GONE
        }
    }

    /**
     * Rotates the header ad among three sources. For each source, an int preference equal to 0
     * enables it, and a boolean flag equal to false marks it as due. The first source that is both
     * enabled and due runs, sets its own flag to true and clears the flag of the next enabled
     * source in the cycle native, AdMob, second native, falling back to its own. Trace with all
     * ints 0 and no flags stored: the defaults are true, so the last branch clears all three flags
     * and nothing is shown. After that, the sources take turns in cycle order.
     */
    private fun bannerAd(view: View) {
        val preferences = requireContext().getSharedPreferences("user_infor", Context.MODE_PRIVATE)
        val preferencesEditor = preferences.edit()
        val fb_banner_1 = preferences.getInt("fb_banner_1", 0)
        val ad_banner_1 = preferences.getInt("ad_banner_1", 0)
        val mp_banner_1 = preferences.getInt("mp_banner_1", 0)
        val container = view.findViewById<RelativeLayout>(R.id.ad_container)
        if (fb_banner_1 == 0 && !preferences.getBoolean("fbBanner1", true)) {
            preferencesEditor.putBoolean("fbBanner1", true)
            if (ad_banner_1 == 0) preferencesEditor.putBoolean("adBanner1", false) else if (mp_banner_1 == 0) preferencesEditor.putBoolean("mpBanner1", false) else preferencesEditor.putBoolean("fbBanner1", false)
            preferencesEditor.apply()
            Log.d("ads", "FACEBOOKNNN")

            val nativeAdUnitId = "YOUR_MAX_NATIVE_AD_UNIT_ID_1"
            val nativeAdLoader = MaxNativeAdLoader(nativeAdUnitId, requireContext())
            nativeAdLoader.setNativeAdListener(object : MaxNativeAdListener() {
                private var nativeAd: MaxAd? = null
                // Each new load destroys the previously held ad before showing the new view, so
                // this listener keeps at most one loaded ad.
                override fun onNativeAdLoaded(maxnativeAdView: MaxNativeAdView?, ad: MaxAd) {
                    if (nativeAd != null) {
                        nativeAdLoader.destroy(nativeAd!!)
                    }
                    nativeAd = ad
                    container.removeAllViews()
                    container.addView(maxnativeAdView!!)
                }

                override fun onNativeAdLoadFailed(adUnitId: String, error: MaxError) {
                    // On load failure, it falls back to a 300×250 Unity banner; if the fragment no
                    // longer has an activity, the fallback is skipped. The banner is loaded and
                    // added only after Unity Ads initialization completes; an initialization
                    // failure leaves the container as it was.
                    val bannerView = BannerView(activity ?: return, "Banner_Android", UnityBannerSize(300, 250))
                    UnityAds.initialize(requireContext(), "YOUR_UNITY_GAME_ID", false, object : IUnityAdsInitializationListener {
                        override fun onInitializationComplete() {
                            bannerView.load()
                            container.removeAllViews()
                            container.addView(bannerView)
                        }

                        override fun onInitializationFailed(errorCode: UnityAds.UnityAdsInitializationError?, message: String?) {}
                    })
                }

                override fun onNativeAdClicked(ad: MaxAd) {}
            })
            nativeAdLoader.loadAd()
        } else if (ad_banner_1 == 0 && !preferences.getBoolean("adBanner1", true)) {
            preferencesEditor.putBoolean("adBanner1", true)
            if (mp_banner_1 == 0) preferencesEditor.putBoolean("mpBanner1", false) else if (fb_banner_1 == 0) preferencesEditor.putBoolean("fbBanner1", false) else preferencesEditor.putBoolean("adBanner1", false)
            preferencesEditor.apply()
            Log.d("ads", "ADMOBNNN")
            // Initializes Mobile Ads, then a LARGE_BANNER view using the unit stored under
            // "ad_banner_code1" replaces the container's children and starts loading.
            MobileAds.initialize(requireContext())
            val bannerAdUnitId = preferences.getString("ad_banner_code1", "YOUR_ADMOB_BANNER_AD_UNIT_ID")
            val mAdView = AdView(requireContext())
            mAdView.adSize = AdSize.LARGE_BANNER
            mAdView.adUnitId = bannerAdUnitId!!
            container.removeAllViews()
            container.addView(mAdView)
            val adRequest: AdRequest = AdRequest.Builder().build()
            mAdView.loadAd(adRequest)
        } else if (mp_banner_1 == 0 && !preferences.getBoolean("mpBanner1", true)) {
            preferencesEditor.putBoolean("mpBanner1", true)
            if (fb_banner_1 == 0) preferencesEditor.putBoolean("fbBanner1", false) else if (ad_banner_1 == 0) preferencesEditor.putBoolean("adBanner1", false) else preferencesEditor.putBoolean("mpBanner1", false)
            preferencesEditor.apply()
            Log.d("ads", "MOPUBNNNN")
            // Same flow as the first native branch but with its own ad unit, including the Unity
            // fallback on failure.
            val nativeAdUnitId = "YOUR_MAX_NATIVE_AD_UNIT_ID_2"
            val nativeAdLoader = MaxNativeAdLoader(nativeAdUnitId, requireContext())
            nativeAdLoader.setNativeAdListener(object : MaxNativeAdListener() {
                private var nativeAd: MaxAd? = null
                override fun onNativeAdLoaded(maxnativeAdView: MaxNativeAdView?, ad: MaxAd) {
                    if (nativeAd != null) {
                        nativeAdLoader.destroy(nativeAd!!)
                    }
                    nativeAd = ad
                    container.removeAllViews()
                    container.addView(maxnativeAdView!!)
                }

                override fun onNativeAdLoadFailed(adUnitId: String, error: MaxError) {
                    val bannerView = BannerView(activity ?: return, "Banner_Android", UnityBannerSize(300, 250))
                    UnityAds.initialize(requireContext(), "YOUR_UNITY_GAME_ID", false, object : IUnityAdsInitializationListener {
                        override fun onInitializationComplete() {
                            bannerView.load()
                            container.removeAllViews()
                            container.addView(bannerView)
                        }

                        override fun onInitializationFailed(errorCode: UnityAds.UnityAdsInitializationError?, message: String?) {}
                    })
                }

                override fun onNativeAdClicked(ad: MaxAd) {}
            })
            nativeAdLoader.loadAd()
        } else {
            // Reached when no source is both enabled and due. Clearing all three flags lets the
            // next call pick the first enabled source; nothing is shown this time.
            preferencesEditor.putBoolean("fbBanner1", false)
            preferencesEditor.putBoolean("adBanner1", false)
            preferencesEditor.putBoolean("mpBanner1", false)
            preferencesEditor.apply()
        }
    }

    companion object {
        /**
         * Logs a fixed message, then starts the intent from the given activity, so the result is
         * delivered to that activity. A null intent is ignored.
         */
        @JvmStatic
        fun startFragmentActivityForResult(activity: FragmentActivity, intent: Intent?, requestCode: Int) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/FragmentActivity;->startActivityForResult(Landroid/content/Intent;I)V")
            if (intent == null) {
                return
            }
            activity.startActivityForResult(intent, requestCode)
        }

        /**
         * Same as above, but starts from the fragment, so the result reaches this fragment's
         * onActivityResult. A null intent is ignored.
         */
        @JvmStatic
        fun startHomeFragmentForResult(fragment: HomeFragment, intent: Intent?, requestCode: Int) {
            Logger.d("SafeDK-Special|SafeDK: Call> Lcom/veldelix/fragments/HomeFragment;->startActivityForResult(Landroid/content/Intent;I)V")
            if (intent == null) {
                return
            }
            fragment.startActivityForResult(intent, requestCode)
        }
    }
}
