/*
 * Shows only a Unity banner. On the first pre-draw it measures the container in dp and picks a
 * 450x450, 300x300 or 300x250 banner. It then initializes Unity Ads and, once initialization
 * completes, loads the banner and appends it to rootView.
 */
package com.veldelix

import android.view.ViewTreeObserver
import android.widget.RelativeLayout
import com.unity3d.ads.IUnityAdsInitializationListener
import com.unity3d.ads.UnityAds
import com.unity3d.services.banners.BannerView
import com.unity3d.services.banners.UnityBannerSize

class PlayerActivityUnityBannerAd(
    private val nativeAdView: RelativeLayout,
    private val activity: PlayerActivity,
    private val rootView: RelativeLayout
) : ViewTreeObserver.OnPreDrawListener {

    override fun onPreDraw(): Boolean {
        nativeAdView.viewTreeObserver.removeOnPreDrawListener(this)
        val density = activity.resources.displayMetrics.density
        // The height is in dp, so for example 960 px at density 2.0 gives 480 dp and the 450x450
        // banner.
        val dpHeight = nativeAdView.height / density
        val bannerAd: BannerView
        // Any height under 300 dp, however small, still gets the 300x250 banner.
        if (dpHeight >= 450) {
            bannerAd = BannerView(activity, "Banner_Android", UnityBannerSize(450, 450))
        } else if (dpHeight >= 300) {
            bannerAd = BannerView(activity, "Banner_Android", UnityBannerSize(300, 300))
        } else {
            bannerAd = BannerView(activity, "Banner_Android", UnityBannerSize(300, 250))
        }
        // The banner is built before initialization so the completion callback can capture it and
        // load it.
        UnityAds.initialize(
            activity.applicationContext,
            "YOUR_UNITY_GAME_ID",
            false,
            object : IUnityAdsInitializationListener {
                override fun onInitializationComplete() {
                    // start loading banner ad here
                    bannerAd.load()
                    rootView.addView(bannerAd)
                }

                override fun onInitializationFailed(
                    unityAdsInitializationError: UnityAds.UnityAdsInitializationError?,
                    s: String?
                ) {
                }
            })
        return true
    }
}
