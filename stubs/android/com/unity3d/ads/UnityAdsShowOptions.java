// Stand-in for Unity Ads 4.x (not served here): empty show options.
package com.unity3d.ads;

public class UnityAdsShowOptions {
}
