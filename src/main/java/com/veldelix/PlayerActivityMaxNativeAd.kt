/*
 * Uses the same one-shot pre-draw measurement, but requests AppLovin MAX native ads: a large unit
 * from 250 dp, and a small unit below that. Only the large path falls back to a Unity banner when
 * loading fails. A loaded native view replaces the children of nativeAdView, while the Unity
 * fallback is added to rootView. A local reference held by the listener keeps the last delivered
 * ad so it can be destroyed when the loader delivers another one.
 */
package com.veldelix

import android.view.ViewTreeObserver
import android.widget.RelativeLayout
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.nativeAds.MaxNativeAdListener
import com.applovin.mediation.nativeAds.MaxNativeAdLoader
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.unity3d.ads.IUnityAdsInitializationListener
import com.unity3d.ads.UnityAds
import com.unity3d.services.banners.BannerView
import com.unity3d.services.banners.UnityBannerSize

class PlayerActivityMaxNativeAd(
    private val nativeAdView: RelativeLayout,
    private val activity: PlayerActivity,
    private val rootView: RelativeLayout
) : ViewTreeObserver.OnPreDrawListener {

    override fun onPreDraw(): Boolean {
        nativeAdView.viewTreeObserver.removeOnPreDrawListener(this)
        val density = activity.resources.displayMetrics.density
        // This is in dp for the same reason as in the AdMob variant; for example, 249 dp takes the
        // small-unit branch.
        val height = nativeAdView.height / density
        // The listener closures capture this variable, which holds the last ad each loader
        // delivered; it starts out null on each pre-draw run.
        var nativeAd: MaxAd? = null
        if (height >= 250) {
            val nativeAdLoader = MaxNativeAdLoader("YOUR_MAX_NATIVE_AD_UNIT_ID_LARGE", activity)
            nativeAdLoader.setNativeAdListener(object : MaxNativeAdListener() {
                override fun onNativeAdLoaded(maxNativeAdView: MaxNativeAdView?, ad: MaxAd) {
                    // An ad delivered earlier is destroyed before the new one replaces it, so only
                    // the one on screen stays alive.
                    if (nativeAd != null) {
                        nativeAdLoader.destroy(nativeAd)
                    }

                    // Save ad for cleanup.
                    nativeAd = ad

                    // Add ad view to view.
                    nativeAdView.removeAllViews()
                    // The loader's own view is attached here; a null view would throw at this
                    // point.
                    nativeAdView.addView(maxNativeAdView!!)
                }

                override fun onNativeAdLoadFailed(s: String, maxError: MaxError) {
                    // Here all three sizes can be reached: 250–299 dp gives 300x250, 300–449 dp
                    // gives 300x300, and 450 dp or more gives 450x450.
                    val bannerAd: BannerView = if (height >= 450) BannerView(
                        activity,
                        "Banner_Android",
                        UnityBannerSize(450, 450)
                    ) else if (height >= 300) BannerView(
                        activity,
                        "Banner_Android",
                        UnityBannerSize(300, 300)
                    ) else BannerView(activity, "Banner_Android", UnityBannerSize(300, 250))
                    UnityAds.initialize(
                        activity.applicationContext,
                        "YOUR_UNITY_GAME_ID",
                        false,
                        object : IUnityAdsInitializationListener {
                            override fun onInitializationComplete() { // start loading banner ad here
                                bannerAd.load()
                                // The fallback goes into rootView without clearing it, not into
                                // nativeAdView.
                                rootView.addView(bannerAd)
                            }

                            override fun onInitializationFailed(
                                unityAdsInitializationError: UnityAds.UnityAdsInitializationError?,
                                s: String?
                            ) {
                            }
                        })
                }

                override fun onNativeAdClicked(ad: MaxAd) {}
            })
            // The request is started only after the listener is set, so no callback is missed.
            nativeAdLoader.loadAd()
        } else {
            val nativeAdLoader = MaxNativeAdLoader("YOUR_MAX_NATIVE_AD_UNIT_ID_SMALL", activity)
            nativeAdLoader.setNativeAdListener(object : MaxNativeAdListener() {
                override fun onNativeAdLoaded(maxNativeAdView: MaxNativeAdView?, ad: MaxAd) {
                    if (nativeAd != null) {
                        nativeAdLoader.destroy(nativeAd)
                    }

                    // Save ad for cleanup.
                    nativeAd = ad

                    // Add ad view to view.
                    nativeAdView.removeAllViews()
                    nativeAdView.addView(maxNativeAdView!!)
                }

                // A failed small load leaves nativeAdView as it was.
                override fun onNativeAdLoadFailed(s: String, maxError: MaxError) {}
                override fun onNativeAdClicked(ad: MaxAd) {}
            })
            nativeAdLoader.loadAd()
        }
        return true
    }
}
