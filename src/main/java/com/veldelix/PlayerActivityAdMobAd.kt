/*
 * Measures the ad container's height in dp once it has been laid out, then picks one AdMob format:
 * a medium native template from 350 dp, a medium-rectangle banner from 250 dp, a small native
 * template from 90 dp, and nothing below that. The medium native path and the banner path switch
 * to a Unity banner when AdMob reports a load failure. The listener removes itself on its first
 * pre-draw, so it measures and loads once for each time it is registered. Ad unit ids are read
 * from the given SharedPreferences, with a default used when a key is absent.
 */
package com.veldelix

import android.content.SharedPreferences
import android.graphics.drawable.ColorDrawable
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.google.android.ads.nativetemplates.NativeTemplateStyle
import com.google.android.ads.nativetemplates.TemplateView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.unity3d.ads.IUnityAdsInitializationListener
import com.unity3d.ads.UnityAds
import com.unity3d.services.banners.BannerView
import com.unity3d.services.banners.UnityBannerSize

class PlayerActivityAdMobAd(
    private val nativeAdView: RelativeLayout,
    private val activity: PlayerActivity,
    private val user: SharedPreferences,
    private val rootView: RelativeLayout
) : ViewTreeObserver.OnPreDrawListener {

    override fun onPreDraw(): Boolean {
        // Unregistering first makes the work below run once; otherwise each following frame would
        // start another ad load.
        nativeAdView.viewTreeObserver.removeOnPreDrawListener(this)
        val density = activity.resources.displayMetrics.density
        // Dividing by density turns pixels into dp so the thresholds do not depend on the screen;
        // for example, 1050 px at density 3.0 gives 350 dp, which takes the medium native branch.
        val height = nativeAdView.height / density
        MobileAds.initialize(activity)
        // This one id serves both native branches; getString returns the default only when the key
        // is missing.
        val adUnitId: String? = user.getString(
            "ad_native_code1",
            "ca-app-pub-3940256099942544/2247696110"
        )
        // The tests run from largest to smallest, so each height gets the largest format that
        // fits; 300 dp fails this test and falls to the banner branch.
        if (height >= 350) {
            // The medium container is made visible before the request, so the template shows as
            // soon as the ad is bound.
            activity.findViewById<LinearLayout>(R.id.medium_admob_native).visibility =
                LinearLayout.VISIBLE
            val builder = AdLoader.Builder(activity, adUnitId!!)
            // Each loaded native ad gets a white main background and is bound into the medium
            // template.
            builder.forNativeAd { nativeAd ->
                val styles = NativeTemplateStyle.Builder().withMainBackgroundColor(
                    ColorDrawable(
                        activity.resources.getColor(R.color.gnt_white)
                    )
                ).build()
                val template: TemplateView =
                    activity.findViewById<TemplateView>(R.id.my_medium_template)
                template.setStyles(styles)
                template.setNativeAd(nativeAd)
            }.withAdListener(object : AdListener() {
                // This branch only runs at 350 dp or more, so only the first two sizes can be
                // picked: 400 dp gives 300x300 and 450 dp or more gives 450x450.
                override fun onAdFailedToLoad(loadAdError: LoadAdError) { // Continue to load from Unity
                    val bannerAd: BannerView = if (height >= 450) BannerView(
                        activity,
                        "Banner_Android",
                        UnityBannerSize(450, 450)
                    ) else if (height >= 300) BannerView(
                        activity,
                        "Banner_Android",
                        UnityBannerSize(300, 300)
                    ) else BannerView(activity, "Banner_Android", UnityBannerSize(300, 250))
                    // The banner is built before initialization so the completion callback can
                    // capture it; it is loaded and shown only after Unity Ads reports that it is
                    // ready.
                    UnityAds.initialize(
                        activity.applicationContext,
                        "YOUR_UNITY_GAME_ID",
                        false,
                        object : IUnityAdsInitializationListener {
                            override fun onInitializationComplete() { // start loading banner ad here
                                bannerAd.load()
                                // rootView is not cleared here, so the Unity banner is added next
                                // to whatever it already holds.
                                rootView.addView(bannerAd)
                            }

                            override fun onInitializationFailed(
                                unityAdsInitializationError: UnityAds.UnityAdsInitializationError?,
                                s: String?
                            ) {
                            }
                        })
                }
            }).build().loadAd(AdRequest.Builder().build())
        } else if (height >= 250) {
            // Load admob medium rectangle banner, falling back to Unity on failure
            val bannerAdUnitId: String? = user.getString(
                "ad_banner_code1",
                "YOUR_ADMOB_BANNER_AD_UNIT_ID"
            )
            // The AdView is built in code with the MEDIUM_RECTANGLE size, which is 300x250 dp and
            // matches this branch's 250 dp lower bound.
            val googleAdView = AdView(activity)
            googleAdView.setAdSize(AdSize.MEDIUM_RECTANGLE)
            // The listener is attached before loadAd, so a failed request reaches the Unity
            // fallback.
            googleAdView.setAdListener(object : AdListener() {
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    val bannerAd = BannerView(activity, "Banner_Android", UnityBannerSize(300, 250))
                    UnityAds.initialize(
                        activity,
                        "YOUR_UNITY_GAME_ID",
                        false,
                        object : IUnityAdsInitializationListener {
                            override fun onInitializationComplete() { // start loading banner ad here
                                bannerAd.load()
                                // Clearing rootView removes the AdMob view that failed, so the
                                // Unity banner takes its place instead of being stacked under it.
                                rootView.removeAllViews()
                                rootView.addView(bannerAd)
                            }

                            override fun onInitializationFailed(
                                unityAdsInitializationError: UnityAds.UnityAdsInitializationError?,
                                s: String?
                            ) {
                            }
                        })
                }
            })
            // The ad unit id must be set before loadAd; it comes from the "ad_banner_code1" key.
            googleAdView.setAdUnitId(bannerAdUnitId!!)
            rootView.removeAllViews()
            rootView.addView(googleAdView)
            googleAdView.loadAd(AdRequest.Builder().build())
        } else if (height >= 90) {
            // No AdListener is attached on this path, so a failed small native load has no Unity
            // fallback.
            activity.findViewById<LinearLayout>(R.id.small_admob_native).visibility =
                LinearLayout.VISIBLE

            val builder = AdLoader.Builder(activity, adUnitId!!)
            val adLoader = builder.forNativeAd { nativeAd ->
                val styles = NativeTemplateStyle.Builder().withMainBackgroundColor(
                    ColorDrawable(
                        activity.resources.getColor(R.color.gnt_white)
                    )
                ).build()
                val template: TemplateView =
                    activity.findViewById<TemplateView>(R.id.my_small_template)
                template.setStyles(styles)
                template.setNativeAd(nativeAd)
            }.build()
            adLoader.loadAd(AdRequest.Builder().build())
        }
        // Returning true lets the current frame draw.
        return true
    }
}
