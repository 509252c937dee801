// Stand-in for Google Mobile Ads (not served here): the error every ad load reports, as there is no ad network.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
}
