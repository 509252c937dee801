// Stand-in for Google Mobile Ads (not served here): banner/native listener with the one callback the app overrides.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(LoadAdError error) {
    }
}
