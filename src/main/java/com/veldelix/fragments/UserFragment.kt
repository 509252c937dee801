/*
 * Builds a user screen with a horizontal list of posts from a PostViewModel and a four-column grid
 * of suggested posts fetched over the network. Three tappable rows each open FavoriteActivity with
 * their own "status" value and request code, and pass the bundle field under "audiobooks". The
 * suggestion request goes out through a shared Volley queue only if isInternetAvailable reports a
 * connection when the view is created. Its response is parsed from a JSON array into Post objects,
 * kept in the posts field and handed to the suggestion adapter.
 */
package com.veldelix.fragments

import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Response
import com.veldelix.utils.RequestQueueSingleton
import com.veldelix.FavoriteActivity
import com.veldelix.R
import com.veldelix.database.Post
import com.veldelix.database.PostViewModel
import com.veldelix.stringrequest.GetPostsBySuggestionRequest
import com.veldelix.utils.GridSpacingItemDecoration
import com.veldelix.utils.SugestionRecyclerViewAdapter
import com.veldelix.utils.SugestionViewAdapter
import com.veldelix.utils.isInternetAvailable
import com.safedk.android.utils.Logger
import org.json.JSONArray

class UserFragment : Fragment() {
    /**
     * Assigned in onCreateView before setRecyclerViewAdapter is called, because the response
     * listener dereferences it with !!.
     */
    private var suggestionAdapter: SugestionViewAdapter? = null
    /**
     * Reused across responses: each successful parse clears it and refills it.
     */
    private val posts: MutableList<Post> = ArrayList()
    private var bundle: Bundle? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val v = inflater.inflate(R.layout.fragment_user, container, false)

        val currentRecyclerView = v.findViewById<RecyclerView>(R.id.current_recycler)
        val currentSpanCount = 4
        // Uses the system display metrics, not the activity's, and truncates the result to whole
        // pixels.
        val sixteenthOfScreenWidth = (Resources.getSystem().displayMetrics.widthPixels * 0.0625).toInt()
        val currentDensity = Resources.getSystem().displayMetrics.densityDpi
        // Integer division: a 1080 px width gives 67, and 67 / 420 dpi gives 0.
        val spacing = (sixteenthOfScreenWidth / currentDensity)
        currentRecyclerView.addItemDecoration(GridSpacingItemDecoration(currentSpanCount,spacing,true))
        val adapter = SugestionRecyclerViewAdapter(requireContext())
        currentRecyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        currentRecyclerView.adapter = adapter

        // The ViewModel is scoped to this fragment, and observing with viewLifecycleOwner removes
        // the observer when the view is destroyed.
        val viewModel = ViewModelProvider(this)[PostViewModel::class.java]
        viewModel.getCurrentPosts().observe(viewLifecycleOwner
        ) { posts -> adapter.setPosts(posts) }

        // suggestion recycler view
        val suggestionRecyclerView = v.findViewById<RecyclerView>(R.id.suggestion_recycler)
        val currentSpanCountSuggestion = 4
        suggestionRecyclerView.addItemDecoration(GridSpacingItemDecoration(currentSpanCountSuggestion,spacing,true))
        suggestionAdapter = SugestionViewAdapter(requireContext())
        // Four columns, the same span count passed to this grid's spacing decoration.
        suggestionRecyclerView.layoutManager = GridLayoutManager(context, 4)
        suggestionRecyclerView.adapter = suggestionAdapter

        // more favorite
        val moreFavoriteRelativeLayout = v.findViewById<RelativeLayout>(R.id.more_favorite)
        // more history
        val moreHistoryRelativeLayout = v.findViewById<RelativeLayout>(R.id.more_history)
        // more download
        val moreDownloadRelativeLayout = v.findViewById<RelativeLayout>(R.id.more_download)
        // set on click listener for more favorite
        moreFavoriteRelativeLayout.setOnClickListener {
            val intent = Intent(context, FavoriteActivity::class.java)
            // Each row sends a different status value (1, 2 or 3) and uses the same number as its
            // request code.
            intent.putExtra("status", 1)
            intent.putExtra("audiobooks",bundle)
            startFragmentActivityForResult(requireActivity(), intent, 1)
        }
        // set on click listener for more history
        moreHistoryRelativeLayout.setOnClickListener {
            val intent = Intent(context, FavoriteActivity::class.java)
            intent.putExtra("status", 2)
            intent.putExtra("audiobooks",bundle)
            startFragmentActivityForResult(requireActivity(), intent, 2)
        }
        // set on click listener for more download
        moreDownloadRelativeLayout.setOnClickListener {
            val intent = Intent(context, FavoriteActivity::class.java)
            intent.putExtra("status", 3)
            intent.putExtra("audiobooks",bundle)
            startFragmentActivityForResult(requireActivity(), intent, 3)
        }
        // check internet connect
        if (isInternetAvailable(requireContext())) {
            setRecyclerViewAdapter()
        }
        return v
    }


    /**
     * set recycler view content
     */
    private fun setRecyclerViewAdapter(){
        val sharedPreferences = requireContext().getSharedPreferences("user_infor", Context.MODE_PRIVATE)
        // Falls back to the default host when no "domain" has been saved under "user_infor".
        val domain = sharedPreferences.getString("domain","stories-host.example")
        val url = "https://" + domain + "/vietnamese/android/bachtruyen_v4/get_posts_by_suggestion.php"
        val responseListener = Response.Listener<String> { response ->
            try {
                // A response that is not a JSON array throws here and is swallowed by the catch
                // below, so the adapter is not updated.
                val jsonArr = JSONArray(response)
                val size = jsonArr.length()
                posts.clear()
                for (i in 0 until size) {
                    // Every field is read as a string and converted. A missing key or a
                    // non-numeric value throws, and then posts is left holding only the entries
                    // parsed so far, without reaching the adapter. The 0 and "Audiobooks" are
                    // fixed for every entry.
                    posts.add(Post(jsonArr.getJSONObject(i).getString("ID").toInt(), jsonArr.getJSONObject(i).getString("post_title"), jsonArr.getJSONObject(i).getString("author_name"), jsonArr.getJSONObject(i).getString("post_content"), jsonArr.getJSONObject(i).getString("terms"), jsonArr.getJSONObject(i).getString("thumbnail_link"), jsonArr.getJSONObject(i).getString("poster_image"), jsonArr.getJSONObject(i).getString("listeners_count").toInt(), jsonArr.getJSONObject(i).getString("post_rating").toFloat(), jsonArr.getJSONObject(i).getString("rating_count").toInt(), jsonArr.getJSONObject(i).getString("links"), jsonArr.getJSONObject(i).getString("soundcloud"), 0, jsonArr.getJSONObject(i).getString("number_of_chapter").toInt(), jsonArr.getJSONObject(i).getString("archive_link"), jsonArr.getJSONObject(i).getString("slug_title"), jsonArr.getJSONObject(i).getString("full").toInt(), "Audiobooks"))
                }
                // posts is cleared first, so a rebuilt view's response replaces what an earlier
                // one added, and the adapter gets the whole list.
                suggestionAdapter!!.setPosts(posts)
            } catch (e: Exception) {
            }
        }
        // Network errors are ignored, so the grid keeps whatever it last showed.
        val errorListener = Response.ErrorListener { }
        val suggestionRequest = GetPostsBySuggestionRequest(url, responseListener, errorListener)
        // One queue shared across the app, built from the context on first use.
        val requestQueue = RequestQueueSingleton.getInstance(requireContext())
        requestQueue.add(suggestionRequest)
    }

    companion object {
        /**
         * Logs the call and starts the activity for a result, skipping a null intent.
         */
        @JvmStatic
        fun startFragmentActivityForResult(activity: FragmentActivity, intent: Intent?, requestCode: Int) {
            // Logged before the null check, so a null intent is still logged.
            Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/FragmentActivity;->startActivityForResult(Landroid/content/Intent;I)V")
            // A null intent returns without launching anything or signalling the caller.
            if (intent == null) {
                return
            }
            // The result comes back to the activity's onActivityResult with the given request
            // code, not to this fragment.
            activity.startActivityForResult(intent, requestCode)
        }
    }

}
