// Stand-in for Unity Ads 4.x banners (not served here): a banner size, unused by the empty BannerView.
package com.unity3d.services.banners;

public class UnityBannerSize {
    public UnityBannerSize(int width, int height) {
    }
}
