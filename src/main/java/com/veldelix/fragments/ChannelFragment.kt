/*
 * Fetches the channel list from a server with a Volley request and shows it in a two-column grid.
 * onCreateView only sets up the grid and finds the loader view; nothing is fetched until the host
 * activity calls sendData. sendData builds the URL and access level from the "user_infor"
 * preferences and queues the request. On success the JSON array becomes Channel items bound to a
 * new adapter; a parse or network error only shows a toast.
 */
package com.veldelix.fragments

import android.content.Context
import android.content.res.Resources
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Response
import com.veldelix.utils.RequestQueueSingleton
import com.veldelix.MainActivity
import com.veldelix.R
import com.veldelix.stringrequest.GetChannelList
import com.veldelix.utils.Channel
import com.veldelix.utils.ChannelRecyclerAdapter
import com.veldelix.utils.GridSpacingItemDecoration

import org.json.JSONArray

class ChannelFragment : Fragment(), MainActivity.DataFromActivityToChannelFragment {

    /**
     * Assigned only after a successful response, so it stays uninitialized if every request fails.
     */
    private lateinit var adapter : ChannelRecyclerAdapter
    private lateinit var bottomLoader :RelativeLayout
    private lateinit var recyclerView: RecyclerView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_channel, container, false)

        // Get Views
        recyclerView = view.findViewById(R.id.channel_recycler)
        bottomLoader = view.findViewById(R.id.bottom_loader)

        // Set item decoration
        val densityDpi = Resources.getSystem().displayMetrics.densityDpi
        val pixels = Resources.getSystem().displayMetrics.widthPixels.toDouble()
        // Screen width times 0.0625 divided by density in dpi, then truncated by toInt. Example:
        // 1080 pixels at 420 dpi gives 67.5 / 420 ≈ 0.16, which becomes 0.
        val margin = pixels * 0.0625 / densityDpi
        recyclerView.addItemDecoration(GridSpacingItemDecoration(2, margin.toInt(), false))

        // Set layout manager
        val layoutManager = GridLayoutManager(context, 2)
        recyclerView.layoutManager = layoutManager

        return view
    }

    private fun setChannelViewAdapter(){
        val myListener = Response.Listener<String> {
            try {

                // Expects a top-level JSON array; anything else throws and is reported through the
                // catch below.
                val jsonArray = JSONArray(it)

                val channelNameList = ArrayList<Channel>()

                bottomLoader.visibility = View.GONE
                // Add channels to list
                for (i in 0 until jsonArray.length()){
                    // Each element must be an object with string "name" and "slug" keys; a missing
                    // key throws a JSONException and drops the whole list.
                    val channelName = jsonArray.getJSONObject(i).getString("name")
                    val channelSlug = jsonArray.getJSONObject(i).getString("slug")
                    channelNameList.add(Channel(channelName, channelSlug))
                }

                // Set list of channel to channel recycler view
                adapter = ChannelRecyclerAdapter(requireContext(), channelNameList)
                recyclerView.adapter = adapter
                bottomLoader.visibility = View.GONE
            } catch (e: Exception) {
                context?.let { Toast.makeText(it,"Đã xảy ra lỗi, vui lòng thử lại vào lúc khác!", Toast.LENGTH_LONG).show() }
            }
        }

        val myErrorListener = Response.ErrorListener {
            context?.let { Toast.makeText(it,"Đã xảy ra lỗi, vui lòng thử lại vào lúc khác!", Toast.LENGTH_LONG).show() }
        }

        // Check if user has highest level
        val sharedPreferences = requireContext().getSharedPreferences("user_infor", Context.MODE_PRIVATE)
        // Passed to GetChannelList as the level argument: "1000" once the unlocked flag is set,
        // "1" otherwise.
        var isHighestLevel = "1"
        if (sharedPreferences.getBoolean("unlocked", false))
            isHighestLevel = "1000"

        // Shared preferences
        val domain = sharedPreferences.getString("domain", "stories.example")
        // The host comes from preferences, with a default used when no domain is stored.
        val url = "https://$domain/vietnamese/android/bachtruyen_v4/get_channel_request_v2.php"

        // Send request
        val stringRequest = GetChannelList(url, isHighestLevel, myListener, myErrorListener)
        // Each sendData call adds a new request to the shared queue, and each successful response
        // replaces the adapter.
        val queue = RequestQueueSingleton.getInstance(requireContext())
        queue.add(stringRequest)
    }


    /**
     * Entry point from MainActivity; every call repeats the fetch and rebuilds the list.
     */
    override fun sendData() {
        setChannelViewAdapter()
    }
}
