/*
 * Waits for Unity Ads to finish initializing, then loads the given banner and appends it to
 * rootView. A failed initialization does nothing.
 */
package com.veldelix

import android.widget.RelativeLayout
import com.unity3d.ads.IUnityAdsInitializationListener
import com.unity3d.ads.UnityAds
import com.unity3d.services.banners.BannerView

internal class PlayerActivityUnityBannerInitListener(
    private val banner: BannerView,
    private val rootView: RelativeLayout
) : IUnityAdsInitializationListener {

    override fun onInitializationComplete() { // start loading banner ad here
        // The banner is loaded only after initialization completes.
        banner.load()
        rootView.addView(banner)
    }

    override fun onInitializationFailed(
        unityAdsInitializationError: UnityAds.UnityAdsInitializationError?,
        s: String?
    ) {
    }
}
