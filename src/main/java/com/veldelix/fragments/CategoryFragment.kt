/*
 * Shows a two-column grid of category names read from a string-array resource, and fills one of
 * two ad containers when the host activity calls sendData. sendData checks connectivity and stored
 * preferences before calling bannerAd. bannerAd rotates among three ad paths using flags kept in
 * the "user_infor" preferences: two AppLovin MAX native loaders and one AdMob banner. Each path
 * falls back to a Unity banner when its ad fails to load. The container fields are assigned in
 * onCreateView and dereferenced with !! in the ad callbacks, so sendData must not run before the
 * view has been created.
 */
package com.veldelix.fragments

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.nativeAds.MaxNativeAdListener
import com.applovin.mediation.nativeAds.MaxNativeAdLoader
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.veldelix.MainActivity
import com.veldelix.R
import com.veldelix.utils.CategoryRecyclerAdapter
import com.veldelix.utils.GridSpacingItemDecoration
import com.veldelix.utils.isInternetAvailable
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.unity3d.ads.IUnityAdsInitializationListener
import com.unity3d.ads.UnityAds
import com.unity3d.services.banners.BannerView
import com.unity3d.services.banners.UnityBannerSize

class CategoryFragment : Fragment(),
    MainActivity.DataFromActivityToCategoryFragment {

    /**
     * Created again each time the view is inflated, from the resource list.
     */
    private var adapter :CategoryRecyclerAdapter? = null
    /**
     * Target for MAX native ads; null until onCreateView runs.
     */
    var nativeAdView: RelativeLayout? = null
    /**
     * Target for AdMob banners and for every Unity fallback banner, so a fallback replaces
     * whatever banner was shown there.
     */
    var adBannerView: RelativeLayout? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_category, container, false)
        val recyclerView: RecyclerView = view.findViewById(R.id.grid_view_categories)
        // Two spans, so categories are laid out two per row.
        val layoutManager = GridLayoutManager(context, 2)
        recyclerView.layoutManager = layoutManager
        recyclerView.addItemDecoration(GridSpacingItemDecoration(2, 20, true))

        // get categories from xml resources & change to array list
        val categoryArrayList = ArrayList(resources.getStringArray(R.array.categories).toList())
        // Uses the activity rather than the fragment context; requireActivity throws if the
        // fragment is not attached.
        adapter = CategoryRecyclerAdapter(requireActivity(), categoryArrayList)
        recyclerView.adapter = adapter

        nativeAdView = view.findViewById(R.id.containerAd)
        adBannerView = view.findViewById(R.id.ad_container)

        return view
    }

    /**
     * Picks at most one provider per call with a rotation stored in preferences: a provider runs
     * only if its int counter is 0 and its boolean flag is stored as false. Missing flags default
     * to true, so the first call matches nothing, lands in the final else, and writes all three
     * flags false. Trace with all counters 0: call 2 runs the first branch and arms adBanner2;
     * call 3 runs the second branch and arms mpBanner2; call 4 runs the third branch and re-arms
     * fbBanner2, repeating the cycle.
     */
    private fun bannerAd(){
        val sharedPreferences = requireContext().getSharedPreferences("user_infor", Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()

        val fbBanner2Value = sharedPreferences.getInt("fb_banner_2",0)
        val adBanner2Value = sharedPreferences.getInt("ad_banner_2",0)
        val mpBanner2Value = sharedPreferences.getInt("mp_banner_2",0)

        // Marks this provider as used, then arms the next provider whose counter is 0, checking
        // the second and then the third; if neither qualifies it re-arms itself so it runs again
        // next time.
        if (fbBanner2Value == 0 && !sharedPreferences.getBoolean("fbBanner2",true)) {
            editor.putBoolean("fbBanner2",true)

            if (adBanner2Value == 0)
                editor.putBoolean("adBanner2",false)
            else if (mpBanner2Value == 0)
                editor.putBoolean("mpBanner2",false)
            else
                editor.putBoolean("fbBanner2",false)
            // apply updates the in-memory preferences immediately, so the next call already sees
            // the new rotation state even before the write reaches disk.
            editor.apply()
            Log.d("ads","FACEBOOKNNN")

            // Native ad
            var nativeAd: MaxAd? = null
            val nativeAdLoader = MaxNativeAdLoader("YOUR_MAX_NATIVE_AD_UNIT_ID_1", requireContext() /* context */)
            nativeAdLoader.setNativeAdListener(object : MaxNativeAdListener() {
                override fun onNativeAdLoaded(nativeAdView: MaxNativeAdView?, ad: MaxAd) {
                    // Clean up any pre-existing native ad to prevent memory leaks.
                    if (nativeAd != null) {
                        nativeAdLoader.destroy(nativeAd!!)
                    }

                    // Save ad for cleanup.
                    nativeAd = ad

                    // Add ad view to view.
                    this@CategoryFragment.nativeAdView!!.removeAllViews()
                    this@CategoryFragment.nativeAdView!!.addView(nativeAdView!!)
                }

                // Falls back to a 320 by 50 Unity banner placed in the banner container, not the
                // native container; returns early without showing anything if the fragment has no
                // activity.
                override fun onNativeAdLoadFailed(adUnitId: String, error: MaxError) {
                    //unityads
                    val bannerView = BannerView(activity ?: return, "Banner_Android", UnityBannerSize(320, 50))
                    val GAME_ID = "YOUR_UNITY_GAME_ID"
                    val TEST_MODE = false // Set this to false for actual ad requests

                    // The banner is loaded and attached only after initialization succeeds; an
                    // initialization failure leaves the container unchanged.
                    UnityAds.initialize(requireContext(), GAME_ID, TEST_MODE, object : IUnityAdsInitializationListener {
                        override fun onInitializationComplete() {
                            bannerView.load()
                            adBannerView!!.removeAllViews()
                            adBannerView!!.addView(bannerView)
                        }

                        override fun onInitializationFailed(error: UnityAds.UnityAdsInitializationError?, message: String?) {
                        }
                    })
                }

                override fun onNativeAdClicked(ad: MaxAd) {
                    // Optional click callback
                }
            })

            // Load the first ad
            nativeAdLoader.loadAd()
        }
        else if (adBanner2Value == 0 && !sharedPreferences.getBoolean("adBanner2",true)){
            // Same rotation step as the first branch, with the order third provider, then first,
            // then itself.
            editor.putBoolean("adBanner2",true)

            if (mpBanner2Value == 0)
                editor.putBoolean("mpBanner2",false)
            else if (fbBanner2Value == 0)
                editor.putBoolean("fbBanner2",false)
            else
                editor.putBoolean("adBanner2",false)
            editor.apply()
            Log.d("ads","ADMOBNNN")

            // The ad unit id comes from preferences, with a built-in default used when the key is
            // absent.
            val databaseAdmobId = sharedPreferences.getString("ad_banner_code1", "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX")
            MobileAds.initialize(requireContext())
            val mAdView = AdView(requireContext())
            mAdView.setAdSize(AdSize.LARGE_BANNER)
            mAdView.adListener = object : AdListener() {
                // On load failure, replaces the AdMob view in the banner container with a Unity
                // banner, using the same initialization flow as the MAX fallbacks.
                override fun onAdFailedToLoad(error: LoadAdError) {
                    //unityads
                    val bannerView = BannerView(activity ?: return, "Banner_Android", UnityBannerSize(320, 50))
                    val GAME_ID = "YOUR_UNITY_GAME_ID"
                    val TEST_MODE = false // Set this to false for actual ad requests

                    UnityAds.initialize(requireContext(), GAME_ID, TEST_MODE, object : IUnityAdsInitializationListener {
                        override fun onInitializationComplete() {
                            bannerView.load()
                            adBannerView!!.removeAllViews()
                            adBannerView!!.addView(bannerView)
                        }

                        override fun onInitializationFailed(error: UnityAds.UnityAdsInitializationError?, message: String?) {
                        }
                    })
                }
            }
            mAdView.adUnitId = databaseAdmobId!!
            // Attached before the request is sent, so any previous banner is removed at once
            // whether or not this load succeeds.
            adBannerView!!.removeAllViews()
            adBannerView!!.addView(mAdView)
            val adRequest = AdRequest.Builder().build()
            mAdView.loadAd(adRequest)
        }

        else if (mpBanner2Value == 0 && !sharedPreferences.getBoolean("mpBanner2",true)){
            // Rotation order here is first provider, then second, then itself, which closes the
            // cycle back to the first branch.
            editor.putBoolean("mpBanner2",true)

            if (fbBanner2Value == 0)
                editor.putBoolean("fbBanner2",false)
            else if (adBanner2Value == 0)
                editor.putBoolean("adBanner2",false)
            else
                editor.putBoolean("mpBanner2",false)

            editor.apply()
            Log.d("ads","MOPUBNNNN")

            // Native ad
            var nativeAd: MaxAd? = null
            // Same flow as the first native branch, but with a different ad unit.
            val nativeAdLoader = MaxNativeAdLoader("YOUR_MAX_NATIVE_AD_UNIT_ID_2", requireContext() /* context */)
            nativeAdLoader.setNativeAdListener(object : MaxNativeAdListener() {
                override fun onNativeAdLoaded(nativeAdView: MaxNativeAdView?, ad: MaxAd) {
                    // Clean up any pre-existing native ad to prevent memory leaks.
                    if (nativeAd != null) {
                        nativeAdLoader.destroy(nativeAd!!)
                    }

                    // Save ad for cleanup.
                    nativeAd = ad

                    // Add ad view to view.
                    this@CategoryFragment.nativeAdView!!.removeAllViews()
                    this@CategoryFragment.nativeAdView!!.addView(nativeAdView!!)
                }

                override fun onNativeAdLoadFailed(adUnitId: String, error: MaxError) {
                    //unityads
                    val bannerView = BannerView(activity ?: return, "Banner_Android", UnityBannerSize(320, 50))
                    val GAME_ID = "YOUR_UNITY_GAME_ID"
                    val TEST_MODE = false // Set this to false for actual ad requests

                    UnityAds.initialize(requireContext(), GAME_ID, TEST_MODE, object : IUnityAdsInitializationListener {
                        override fun onInitializationComplete() {
                            bannerView.load()
                            adBannerView!!.removeAllViews()
                            adBannerView!!.addView(bannerView)
                        }

                        override fun onInitializationFailed(error: UnityAds.UnityAdsInitializationError?, message: String?) {
                        }
                    })
                }

                override fun onNativeAdClicked(ad: MaxAd) {
                    // Optional click callback
                }
            })

            // Load the first ad
            nativeAdLoader.loadAd()
        }
        else{
            // Reached when no provider is both armed and has a zero counter, including the very
            // first call, and it disarms all three. If all three counters are non-zero, this
            // branch runs on every call and no ad is requested.
            editor.putBoolean("fbBanner2",false)
            editor.putBoolean("adBanner2",false)
            editor.putBoolean("mpBanner2",false)
            editor.apply()
        }

    }

    /**
     * Called by MainActivity through the interface; the passed context is used only for the
     * checks, while bannerAd needs the fragment attached.
     */
    override fun sendData(context: Context) {
        val sharedPreferences =
            context.getSharedPreferences("user_infor", Context.MODE_PRIVATE)
        val isDepositUser = sharedPreferences.getBoolean("isShowAds", true)
        val isShowBanner = sharedPreferences.getInt("is_show_banner", 0)
        val headerAdBannerTime = sharedPreferences.getLong("header_adBanner_time",0)

        if(isInternetAvailable(context)){
            // Requests an ad when the user still has ads enabled or the banner switch is not 1,
            // and the stored time in epoch milliseconds has passed. Example: isShowAds false with
            // is_show_banner 1 skips ads; the default time of 0 always counts as passed.
            if ((isDepositUser || isShowBanner != 1) && headerAdBannerTime < System.currentTimeMillis()) {
                bannerAd()
            }
        }
    }

}
