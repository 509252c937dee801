// Stand-in for Google Mobile Ads (not served here): an ad error, carrying nothing.
package com.google.android.gms.ads;

public class AdError {
}
