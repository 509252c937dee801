// Stand-in for Google Mobile Ads (not served here): a native ad type that is never made, since no ad loads.
package com.google.android.gms.ads.nativead;

public abstract class NativeAd {
    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }
}
