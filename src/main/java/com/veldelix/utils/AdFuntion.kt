/*
 * Decides, on each call, whether to request a full-screen interstitial ad and from which SDK. The
 * only state kept between calls, and shared with the asynchronous SDK callbacks, is the
 * "user_infor" preference file. When the stored current_time has passed, a long cycle restarts:
 * the per-network flags are cleared and the first eligible branch, in fb, admob, iron, mopub
 * order, starts a request. Within a cycle, later calls start the admob, iron and mopub branches at
 * most once each, spaced by step_time. Each request first stores showedAds false, and callbacks
 * store true again, so overlapping calls skip while a request is pending.
 */
package com.veldelix.utils

import android.content.Context
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import com.veldelix.R
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.unity3d.ads.IUnityAdsInitializationListener
import com.unity3d.ads.IUnityAdsLoadListener
import com.unity3d.ads.IUnityAdsShowListener
import com.unity3d.ads.UnityAds
import com.unity3d.ads.UnityAdsShowOptions

/**
 * Extension form, so a caller holding a Context can write context.adFunction(activity); it only
 * forwards to the top-level function. Both functions compile to a static method taking (Context,
 * AppCompatActivity) in the same file class. Without the JvmName, the two JVM signatures would
 * clash and the file would not compile.
 */
@JvmName("adFunctionOn")
fun Context.adFunction(activity: AppCompatActivity) = adFunction(this, activity)

/**
 * Runs synchronously only until it starts at most one SDK request. Everything after that happens
 * in callbacks, which may fire after this call has returned. Nothing is kept in memory between
 * calls, so each call re-reads the preference file. The activity is handed to the SDKs for
 * display, while context serves preferences, resources and the AppLovin instance.
 */
fun adFunction(context: Context, activity: AppCompatActivity) {
    // One editor is created per call and shared by every branch and every callback closure below.
    // Each apply writes whatever was put on it since the previous apply, so a callback that fires
    // later flushes only its own puts.
    val prefs = context.getSharedPreferences("user_infor", Context.MODE_PRIVATE).edit()
    // Reads go through this handle. Because apply updates the in-memory preferences at once,
    // writes made by earlier calls or callbacks are visible here even before they reach disk.
    val share = context.getSharedPreferences("user_infor", Context.MODE_PRIVATE)
    // With isShowAds stored as false, the function does nothing at all; a missing key counts as
    // true.
    val isShowAds = share.getBoolean("isShowAds", true)

    // End of the current long cycle, in epoch milliseconds. The default 0 is always in the past,
    // so the very first call starts a cycle.
    val current_time = share.getLong("current_time", 0)

    // Cycle length in seconds, converted to milliseconds below. The default 600 gives 600 * 1000 =
    // 600000 ms, ten minutes.
    val time_loop_ad = share.getLong("time_loop_ad", 600)
    // Earliest time, in epoch milliseconds, at which an in-cycle branch may start another request.
    // It is a var because the in-cycle admob and iron branches recompute it.
    var current_step_time = share.getLong("current_step_time", 0)
    // Minimum spacing between in-cycle requests, in seconds; the default 10 becomes 10000 ms.
    val step_time = share.getLong("step_time", 10)

    // A network takes part only while its value is 0, the default. Storing any other number
    // removes it from both the cycle-start chain and the in-cycle chain. These four values are
    // read once here, while the per-network flags are read live in the conditions.
    val fb_params = share.getInt("fb_params", 0)
    val admob_params = share.getInt("admob_params", 0)
    val iron_params = share.getInt("iron_params", 0)
    val mopub_params = share.getInt("mopub_params", 0)

    // True means no request is pending. This local copy is taken before the reset below, so every
    // branch condition in this call sees the value left by earlier calls and callbacks, not the
    // reset value.
    var showedAds = share.getBoolean("showedAds", true)
    if (isShowAds) {
        // Cycle-start path, taken when the stored end of cycle has passed. Example with defaults
        // at now = 1000000: current_time becomes 1000000 + 600000 = 1600000 and current_step_time
        // becomes 1000000 + 10000 = 1010000.
        if (current_time < System.currentTimeMillis()) {
            prefs.putLong("current_time", System.currentTimeMillis() + time_loop_ad * 1000)
            // The first in-cycle request is therefore allowed no earlier than step_time seconds
            // after the cycle starts, whatever the cycle-start branch does.
            prefs.putLong(
                "current_step_time",
                System.currentTimeMillis() + step_time * 1000
            )

            // Clearing all four flags re-enables the in-cycle branches for the new cycle. Each
            // branch sets its own flag true when it runs, so it cannot run again until the next
            // reset.
            prefs.putBoolean("fbAd", false)
            prefs.putBoolean("admobAd", false)
            prefs.putBoolean("ironAd", false)
            prefs.putBoolean("mopubAd", false)
            // The stored showedAds is forced to true, so the next call can proceed, but the local
            // showedAds tested below is unchanged. If an earlier request had left it false, this
            // call starts the cycle without requesting any ad.
            prefs.putBoolean("showedAds", true)
            // Applied before any branch runs, so the new cycle bounds and cleared flags persist
            // even when no branch matches.
            prefs.apply()

            // Only the first branch whose parameter is 0 runs. With all defaults this is the fbAd
            // branch, which loads through AppLovin MAX.
            if (fb_params == 0 && showedAds) {
                Log.d("ads", "FACEBOOK")
                prefs.putBoolean("fbAd", true)
                // isAdMobShow is written by every branch: false for the two AppLovin branches and
                // true for the admob and iron ones.
                prefs.putBoolean("isAdMobShow", false)
                // Marking the request as pending before the SDK call means any overlapping call
                // sees showedAds false and skips every branch until a callback below writes true.
                prefs.putBoolean("showedAds", false)
                prefs.apply()
                // Set before initializeSdk so it applies to this initialization. The ad object is
                // built inside the completion lambda, so loading never starts before the SDK
                // reports it is initialized.
                AppLovinSdk.getInstance(context).mediationProvider = "max"
                AppLovinSdk.getInstance(context)
                    .initializeSdk { configuration: AppLovinSdkConfiguration? ->
                        // AppLovin SDK is initialized, start loading ads
                        var ad = MaxInterstitialAd(
                            "YOUR_MAX_AD_UNIT_ID_1",
                            activity
                        )
                        // The listener is attached before loadAd at the end of this lambda, so no
                        // load result can arrive without it.
                        ad.setListener(object : MaxAdListener {
                            override fun onAdLoaded(maxAd: MaxAd) {
                                // onAdLoaded checks the outer ad object, not the maxAd argument.
                                // showAd is called only when that instance reports ready.
                                if (ad.isReady) {
                                    // showedAds is released as soon as the show is requested, and
                                    // onAdHidden writes true again when the ad closes. If the
                                    // loaded ad is not ready, nothing is written and showedAds
                                    // stays false.
                                    ad.showAd()
                                    prefs.putBoolean("showedAds", true)
                                    prefs.apply()
                                }
                            }

                            // Display and click need no state change, since showedAds was already
                            // released right after showAd.
                            override fun onAdDisplayed(maxAd: MaxAd) {
                            }

                            override fun onAdHidden(maxAd: MaxAd) {
                                prefs.putBoolean("showedAds", true)
                                prefs.apply()
                            }

                            override fun onAdClicked(maxAd: MaxAd) {
                            }

                            // A MAX load failure falls back to a Unity Ads interstitial. Each
                            // Unity outcome handled here writes showedAds true: initialization
                            // failure, load failure, show failure, and a successful load just
                            // before showing.
                            override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                                // Unity is initialized on every fallback. The false argument is
                                // the test-mode flag, so a normal ad is requested.
                                UnityAds.initialize(activity,"YOUR_UNITY_GAME_ID",false,object:IUnityAdsInitializationListener{
                                    override fun onInitializationComplete() {
                                        // The three Unity calls are chained through their
                                        // listeners: loading starts only after initialization
                                        // completes, and showing starts only after the placement
                                        // loads.
                                        UnityAds.load("Interstitial_Android",object : IUnityAdsLoadListener {
                                            override fun onUnityAdsAdLoaded(placementId: String?) {
                                                // The flag is released before show, so a later call
                                                // can start a new request while this ad may still be
                                                // on screen. The show-start, click and complete
                                                // callbacks below write nothing.
                                                prefs.putBoolean("showedAds", true)
                                                prefs.apply()
                                                UnityAds.show(activity,"Interstitial_Android", UnityAdsShowOptions(),object: IUnityAdsShowListener {
                                                    // A show failure writes true again; after the write
                                                    // above, this keeps the flag released without other
                                                    // effect.
                                                    override fun onUnityAdsShowFailure(placementId: String?, error: UnityAds.UnityAdsShowError?, message: String?) {
                                                        prefs.putBoolean("showedAds", true)
                                                        prefs.apply()
                                                    }
                                                    override fun onUnityAdsShowStart(placementId: String?) {
                                                    }
                                                    override fun onUnityAdsShowClick(placementId: String?) {
                                                    }
                                                    override fun onUnityAdsShowComplete(placementId: String?, state: UnityAds.UnityAdsShowCompletionState?) {
                                                    }
                                                })
                                            }
                                            // There is no further fallback after a Unity load
                                            // failure; the attempt ends with the flag released.
                                            override fun onUnityAdsFailedToLoad(placementId: String?, error: UnityAds.UnityAdsLoadError?, message: String?) {
                                                prefs.putBoolean("showedAds", true)
                                                prefs.apply()
                                            }
                                        })
                                    }

                                    // If Unity cannot initialize, the attempt ends here with the
                                    // flag released, so the next call is not blocked.
                                    override fun onInitializationFailed(
                                        error: UnityAds.UnityAdsInitializationError?,
                                        message: String?
                                    ) {
                                        prefs.putBoolean("showedAds", true)
                                        prefs.apply()
                                    }
                                })
                            }

                            // A MAX display failure takes the same Unity fallback as a load
                            // failure, with identical listeners and flag writes.
                            override fun onAdDisplayFailed(maxAd: MaxAd, error: MaxError) {
                                UnityAds.initialize(activity,"YOUR_UNITY_GAME_ID",false,object:IUnityAdsInitializationListener{
                                    override fun onInitializationComplete() {
                                        UnityAds.load("Interstitial_Android",object : IUnityAdsLoadListener {
                                            override fun onUnityAdsAdLoaded(placementId: String?) {
                                                prefs.putBoolean("showedAds", true)
                                                prefs.apply()
                                                UnityAds.show(activity,"Interstitial_Android", UnityAdsShowOptions(),object: IUnityAdsShowListener {
                                                    override fun onUnityAdsShowFailure(placementId: String?, error: UnityAds.UnityAdsShowError?, message: String?) {
                                                        prefs.putBoolean("showedAds", true)
                                                        prefs.apply()
                                                    }
                                                    override fun onUnityAdsShowStart(placementId: String?) {
                                                    }
                                                    override fun onUnityAdsShowClick(placementId: String?) {
                                                    }
                                                    override fun onUnityAdsShowComplete(placementId: String?, state: UnityAds.UnityAdsShowCompletionState?) {
                                                    }
                                                })
                                            }
                                            override fun onUnityAdsFailedToLoad(placementId: String?, error: UnityAds.UnityAdsLoadError?, message: String?) {
                                                prefs.putBoolean("showedAds", true)
                                                prefs.apply()
                                            }
                                        })
                                    }

                                    override fun onInitializationFailed(
                                        error: UnityAds.UnityAdsInitializationError?,
                                        message: String?
                                    ) {
                                        prefs.putBoolean("showedAds", true)
                                        prefs.apply()
                                    }
                                })
                            }
                        })

                        // loadAd starts the request; its results arrive only through the listener
                        // set above.
                        ad.loadAd()
                    }
            } else if (admob_params == 0 && showedAds) {
                // Reached at cycle start only when the fbAd branch is skipped, which, with
                // showedAds true, means fb_params is non-zero.
                Log.d("ads", "ADMOB")
                // Setting admobAd true here stops the in-cycle admob branch from running again in
                // this cycle.
                prefs.putBoolean("admobAd", true)
                prefs.putBoolean("isAdMobShow", true)
                prefs.putBoolean("showedAds", false)
                prefs.apply()
                // The unit id comes from the ad_interstitial_code1 preference, and the string
                // resource is used when the key is absent.
                var adCode: String = share.getString(
                    "ad_interstitial_code1",
                    context.resources.getString(R.string.AdmobInterstitialAdCode)
                )!!
                // A fresh default request is built for each load, with no extra targeting.
                var adRequest = AdRequest.Builder().build()
                // context, not activity, is passed to load; the activity is needed only by show in
                // onAdLoaded.
                InterstitialAd.load(
                    context,
                    adCode,
                    adRequest,
                    object : InterstitialAdLoadCallback() {

                        // On an AdMob load failure the same Unity fallback chain runs, releasing
                        // showedAds on each of its outcomes.
                        override fun onAdFailedToLoad(adError: LoadAdError) {
                            UnityAds.initialize(activity,"YOUR_UNITY_GAME_ID",false,object:IUnityAdsInitializationListener{
                                override fun onInitializationComplete() {
                                    UnityAds.load("Interstitial_Android",object : IUnityAdsLoadListener {
                                        override fun onUnityAdsAdLoaded(placementId: String?) {
                                            prefs.putBoolean("showedAds", true)
                                            prefs.apply()
                                            UnityAds.show(activity,"Interstitial_Android", UnityAdsShowOptions(),object: IUnityAdsShowListener {
                                                override fun onUnityAdsShowFailure(placementId: String?, error: UnityAds.UnityAdsShowError?, message: String?) {
                                                    prefs.putBoolean("showedAds", true)
                                                    prefs.apply()
                                                }
                                                override fun onUnityAdsShowStart(placementId: String?) {
                                                }
                                                override fun onUnityAdsShowClick(placementId: String?) {
                                                }
                                                override fun onUnityAdsShowComplete(placementId: String?, state: UnityAds.UnityAdsShowCompletionState?) {
                                                }
                                            })
                                        }
                                        override fun onUnityAdsFailedToLoad(placementId: String?, error: UnityAds.UnityAdsLoadError?, message: String?) {
                                            prefs.putBoolean("showedAds", true)
                                            prefs.apply()
                                        }
                                    })
                                }

                                override fun onInitializationFailed(
                                    error: UnityAds.UnityAdsInitializationError?,
                                    message: String?
                                ) {
                                    prefs.putBoolean("showedAds", true)
                                    prefs.apply()
                                }
                            })
                        }

                        // The ad is shown immediately after it loads, and showedAds is released
                        // right after show is called, not on dismissal.
                        override fun onAdLoaded(ad: InterstitialAd) {
                            Log.d("TAG", "Ad was loaded.")
                            ad.show(activity)
                            prefs.putBoolean("showedAds", true)
                            prefs.apply()
                            // The content callback is assigned after show and only logs; it writes
                            // no preferences.
                            ad.fullScreenContentCallback = object : FullScreenContentCallback() {

                                override fun onAdDismissedFullScreenContent() {
                                    // Called when fullscreen content is dismissed.
                                    Log.d("TAG", "Ad was dismissed.")
                                }

                                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                                    // Called when fullscreen content failed to show.
                                    Log.d("TAG", "Ad failed to show.")
                                }

                                override fun onAdShowedFullScreenContent() {
                                    // Called when fullscreen content is shown.
                                    Log.d("TAG", "Ad showed fullscreen content.")
                                }
                            }
                        }
                    })
            } else if (iron_params == 0 && showedAds) {
                // Reached at cycle start only when fb_params and admob_params are both non-zero.
                // This branch goes to Unity Ads directly, with no other fallback.
                Log.d("ads", "IRON")
                // ironAd true blocks the in-cycle iron branch for the rest of this cycle.
                prefs.putBoolean("ironAd", true)
                prefs.putBoolean("isAdMobShow", true)
                prefs.putBoolean("showedAds", false)
                prefs.apply()
                // Same Unity chain as the fallbacks: showedAds is released on initialization
                // failure, load failure and show failure, and just before showing.
                UnityAds.initialize(activity,"YOUR_UNITY_GAME_ID",false,object:IUnityAdsInitializationListener{
                    override fun onInitializationComplete() {
                        UnityAds.load("Interstitial_Android",object : IUnityAdsLoadListener {
                            override fun onUnityAdsAdLoaded(placementId: String?) {
                                prefs.putBoolean("showedAds", true)
                                prefs.apply()
                                UnityAds.show(activity,"Interstitial_Android", UnityAdsShowOptions(),object: IUnityAdsShowListener {
                                    override fun onUnityAdsShowFailure(placementId: String?, error: UnityAds.UnityAdsShowError?, message: String?) {
                                        prefs.putBoolean("showedAds", true)
                                        prefs.apply()
                                    }
                                    override fun onUnityAdsShowStart(placementId: String?) {
                                    }
                                    override fun onUnityAdsShowClick(placementId: String?) {
                                    }
                                    override fun onUnityAdsShowComplete(placementId: String?, state: UnityAds.UnityAdsShowCompletionState?) {
                                    }
                                })
                            }
                            override fun onUnityAdsFailedToLoad(placementId: String?, error: UnityAds.UnityAdsLoadError?, message: String?) {
                                prefs.putBoolean("showedAds", true)
                                prefs.apply()
                            }
                        })
                    }

                    override fun onInitializationFailed(
                        error: UnityAds.UnityAdsInitializationError?,
                        message: String?
                    ) {
                        prefs.putBoolean("showedAds", true)
                        prefs.apply()
                    }
                })
            } else if (mopub_params == 0 && showedAds) {
                // Last cycle-start choice, reached only when the first three parameters are
                // non-zero. If this branch is also skipped, the cycle still starts but no request
                // is made on this call.
                prefs.putBoolean("isAdMobShow", false)
                prefs.putBoolean("mopubAd", true)
                prefs.putBoolean("showedAds", false)
                prefs.apply()
                // Same AppLovin MAX flow as the fbAd branch, but with its own ad unit string.
                AppLovinSdk.getInstance(context).mediationProvider = "max"
                AppLovinSdk.getInstance(context)
                    .initializeSdk { configuration: AppLovinSdkConfiguration? ->
                        // AppLovin SDK is initialized, start loading ads
                        var ad = MaxInterstitialAd(
                            "YOUR_MAX_AD_UNIT_ID_2",
                            activity
                        )
                        // The callbacks mirror the fbAd branch: a ready check before showing, a
                        // release on hide, and the Unity fallback on a load or display failure.
                        ad.setListener(object : MaxAdListener {
                            override fun onAdLoaded(maxAd: MaxAd) {
                                if (ad.isReady) {
                                    ad.showAd()
                                    prefs.putBoolean("showedAds", true)
                                    prefs.apply()
                                }
                            }

                            override fun onAdDisplayed(maxAd: MaxAd) {
                            }

                            override fun onAdHidden(maxAd: MaxAd) {
                                prefs.putBoolean("showedAds", true)
                                prefs.apply()
                            }

                            override fun onAdClicked(maxAd: MaxAd) {
                            }

                            // A load failure goes to Unity, and each Unity outcome releases
                            // showedAds.
                            override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                                UnityAds.initialize(activity,"YOUR_UNITY_GAME_ID",false,object:IUnityAdsInitializationListener{
                                    override fun onInitializationComplete() {
                                        UnityAds.load("Interstitial_Android",object : IUnityAdsLoadListener {
                                            override fun onUnityAdsAdLoaded(placementId: String?) {
                                                prefs.putBoolean("showedAds", true)
                                                prefs.apply()
                                                UnityAds.show(activity,"Interstitial_Android", UnityAdsShowOptions(),object: IUnityAdsShowListener {
                                                    override fun onUnityAdsShowFailure(placementId: String?, error: UnityAds.UnityAdsShowError?, message: String?) {
                                                        prefs.putBoolean("showedAds", true)
                                                        prefs.apply()
                                                    }
                                                    override fun onUnityAdsShowStart(placementId: String?) {
                                                    }
                                                    override fun onUnityAdsShowClick(placementId: String?) {
                                                    }
                                                    override fun onUnityAdsShowComplete(placementId: String?, state: UnityAds.UnityAdsShowCompletionState?) {
                                                    }
                                                })
                                            }
                                            override fun onUnityAdsFailedToLoad(placementId: String?, error: UnityAds.UnityAdsLoadError?, message: String?) {
                                                prefs.putBoolean("showedAds", true)
                                                prefs.apply()
                                            }
                                        })
                                    }

                                    override fun onInitializationFailed(
                                        error: UnityAds.UnityAdsInitializationError?,
                                        message: String?
                                    ) {
                                        prefs.putBoolean("showedAds", true)
                                        prefs.apply()
                                    }
                                })
                            }

                            // A display failure runs the same Unity fallback as a load failure.
                            override fun onAdDisplayFailed(maxAd: MaxAd, error: MaxError) {
                                UnityAds.initialize(activity,"YOUR_UNITY_GAME_ID",false,object:IUnityAdsInitializationListener{
                                    override fun onInitializationComplete() {
                                        UnityAds.load("Interstitial_Android",object : IUnityAdsLoadListener {
                                            override fun onUnityAdsAdLoaded(placementId: String?) {
                                                prefs.putBoolean("showedAds", true)
                                                prefs.apply()
                                                UnityAds.show(activity,"Interstitial_Android", UnityAdsShowOptions(),object: IUnityAdsShowListener {
                                                    override fun onUnityAdsShowFailure(placementId: String?, error: UnityAds.UnityAdsShowError?, message: String?) {
                                                        prefs.putBoolean("showedAds", true)
                                                        prefs.apply()
                                                    }
                                                    override fun onUnityAdsShowStart(placementId: String?) {
                                                    }
                                                    override fun onUnityAdsShowClick(placementId: String?) {
                                                    }
                                                    override fun onUnityAdsShowComplete(placementId: String?, state: UnityAds.UnityAdsShowCompletionState?) {
                                                    }
                                                })
                                            }
                                            override fun onUnityAdsFailedToLoad(placementId: String?, error: UnityAds.UnityAdsLoadError?, message: String?) {
                                                prefs.putBoolean("showedAds", true)
                                                prefs.apply()
                                            }
                                        })
                                    }

                                    override fun onInitializationFailed(
                                        error: UnityAds.UnityAdsInitializationError?,
                                        message: String?
                                    ) {
                                        prefs.putBoolean("showedAds", true)
                                        prefs.apply()
                                    }
                                })
                            }
                        })

                        // Starts the load; the listener above handles every result.
                        ad.loadAd()
                    }
            }
        } else {
            // In-cycle path. A branch runs only if its parameter is 0, its flag is still false
            // this cycle, the step time has passed and no request is pending. A missing flag reads
            // as true, so these branches stay off until a cycle start writes the flags. Example
            // with defaults, where each request finishes in time: the cycle starts at t0 with
            // fbAd. A call at t0+5s fails the step check. admob runs at t0+12s, moving the step to
            // t0+22s. iron runs at t0+25s and mopub at t0+40s. Nothing more runs until t0+600s.
            if (admob_params == 0 && !share.getBoolean("admobAd", true) && current_step_time < System.currentTimeMillis()&&showedAds) {
                // The flag, pending state and next step time are written together in one apply,
                // before the SDK call.
                prefs.putBoolean("admobAd", true)
                prefs.putBoolean("isAdMobShow", true)
                prefs.putBoolean("showedAds", false)
                // Next allowed step time: with step_time 10 and now = 2000000, it becomes 2010000.
                current_step_time = System.currentTimeMillis() + step_time * 1000
                prefs.putLong("current_step_time", current_step_time)
                prefs.apply()

                // Same unit id lookup as the cycle-start admob branch; the resource string is the
                // default when the key is absent.
                var adCode: String = share.getString(
                    "ad_interstitial_code1",
                    context.resources.getString(R.string.AdmobInterstitialAdCode)
                )!!
                var adRequest = AdRequest.Builder().build()
                // The load uses the same callback shape as the cycle-start admob branch: show on
                // load, Unity fallback on failure.
                InterstitialAd.load(
                    context,
                    adCode,
                    adRequest,
                    object : InterstitialAdLoadCallback() {

                        // An AdMob load failure falls back to Unity, and each Unity outcome
                        // releases showedAds.
                        override fun onAdFailedToLoad(adError: LoadAdError) {
                            UnityAds.initialize(activity,"YOUR_UNITY_GAME_ID",false,object:IUnityAdsInitializationListener{
                                override fun onInitializationComplete() {
                                    UnityAds.load("Interstitial_Android",object : IUnityAdsLoadListener {
                                        override fun onUnityAdsAdLoaded(placementId: String?) {
                                            prefs.putBoolean("showedAds", true)
                                            prefs.apply()
                                            UnityAds.show(activity,"Interstitial_Android", UnityAdsShowOptions(),object: IUnityAdsShowListener {
                                                override fun onUnityAdsShowFailure(placementId: String?, error: UnityAds.UnityAdsShowError?, message: String?) {
                                                    prefs.putBoolean("showedAds", true)
                                                    prefs.apply()
                                                }
                                                override fun onUnityAdsShowStart(placementId: String?) {
                                                }
                                                override fun onUnityAdsShowClick(placementId: String?) {
                                                }
                                                override fun onUnityAdsShowComplete(placementId: String?, state: UnityAds.UnityAdsShowCompletionState?) {
                                                }
                                            })
                                        }
                                        override fun onUnityAdsFailedToLoad(placementId: String?, error: UnityAds.UnityAdsLoadError?, message: String?) {
                                            prefs.putBoolean("showedAds", true)
                                            prefs.apply()
                                        }
                                    })
                                }

                                override fun onInitializationFailed(
                                    error: UnityAds.UnityAdsInitializationError?,
                                    message: String?
                                ) {
                                    prefs.putBoolean("showedAds", true)
                                    prefs.apply()
                                }
                            })
                        }

                        // The order matches the cycle-start admob branch: show, release showedAds,
                        // then attach a callback that only logs.
                        override fun onAdLoaded(ad: InterstitialAd) {
                            Log.d("TAG", "Ad was loaded.")
                            ad.show(activity)
                            prefs.putBoolean("showedAds", true)
                            prefs.apply()
                            ad.fullScreenContentCallback = object : FullScreenContentCallback() {

                                override fun onAdDismissedFullScreenContent() {
                                    // Called when fullscreen content is dismissed.
                                    Log.d("TAG", "Ad was dismissed.")
                                }

                                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                                    // Called when fullscreen content failed to show.
                                    Log.d("TAG", "Ad failed to show.")
                                }

                                override fun onAdShowedFullScreenContent() {
                                    // Called when fullscreen content is shown.
                                    Log.d("TAG", "Ad showed fullscreen content.")
                                }
                            }
                        }
                    })
            } else if (iron_params == 0 && !share.getBoolean("ironAd", true) && current_step_time < System.currentTimeMillis()&&showedAds) {
                // The step time is pushed forward before the Unity request. Even a fast failure
                // therefore cannot let the next in-cycle branch run within step_time seconds.
                current_step_time = System.currentTimeMillis() + step_time * 1000
                prefs.putLong("current_step_time", current_step_time)
                // ironAd true keeps this branch from repeating in the current cycle.
                prefs.putBoolean("ironAd", true)
                prefs.putBoolean("isAdMobShow", true)
                prefs.putBoolean("showedAds", false)
                prefs.apply()
                // Same Unity chain as the cycle-start iron branch; showedAds is released on every
                // outcome handled here.
                UnityAds.initialize(activity,"YOUR_UNITY_GAME_ID",false,object:IUnityAdsInitializationListener{
                    override fun onInitializationComplete() {
                        UnityAds.load("Interstitial_Android",object : IUnityAdsLoadListener {
                            override fun onUnityAdsAdLoaded(placementId: String?) {
                                prefs.putBoolean("showedAds", true)
                                prefs.apply()
                                UnityAds.show(activity,"Interstitial_Android", UnityAdsShowOptions(),object: IUnityAdsShowListener {
                                    override fun onUnityAdsShowFailure(placementId: String?, error: UnityAds.UnityAdsShowError?, message: String?) {
                                        prefs.putBoolean("showedAds", true)
                                        prefs.apply()
                                    }
                                    override fun onUnityAdsShowStart(placementId: String?) {
                                    }
                                    override fun onUnityAdsShowClick(placementId: String?) {
                                    }
                                    override fun onUnityAdsShowComplete(placementId: String?, state: UnityAds.UnityAdsShowCompletionState?) {
                                    }
                                })
                            }
                            override fun onUnityAdsFailedToLoad(placementId: String?, error: UnityAds.UnityAdsLoadError?, message: String?) {
                                prefs.putBoolean("showedAds", true)
                                prefs.apply()
                            }
                        })
                    }

                    override fun onInitializationFailed(
                        error: UnityAds.UnityAdsInitializationError?,
                        message: String?
                    ) {
                        prefs.putBoolean("showedAds", true)
                        prefs.apply()
                    }
                })
            } else if (mopub_params == 0 && !share.getBoolean("mopubAd", true) && current_step_time < System.currentTimeMillis()&&showedAds) {
                // Final in-cycle choice. Once it runs, no in-cycle branch can start again until
                // current_time passes and a new cycle clears the flags.
                prefs.putBoolean("mopubAd", true)
                prefs.putBoolean("isAdMobShow", false)
                prefs.putBoolean("showedAds", false)
                // The new step time is written straight to preferences and not to the local
                // variable, which is not read again in this call.
                prefs.putLong("current_step_time",System.currentTimeMillis() + step_time * 1000)
                prefs.apply()
                // Same AppLovin MAX flow and ad unit string as the cycle-start mopub branch.
                AppLovinSdk.getInstance(context).mediationProvider = "max"
                AppLovinSdk.getInstance(context)
                    .initializeSdk { configuration: AppLovinSdkConfiguration? ->
                        // AppLovin SDK is initialized, start loading ads
                        var ad = MaxInterstitialAd(
                            "YOUR_MAX_AD_UNIT_ID_2",
                            activity
                        )
                        // The listener is attached before loadAd below; its callbacks match the
                        // other AppLovin branches.
                        ad.setListener(object : MaxAdListener {
                            override fun onAdLoaded(maxAd: MaxAd) {
                                if (ad.isReady) {
                                    ad.showAd()
                                    prefs.putBoolean("showedAds", true)
                                    prefs.apply()
                                }
                            }

                            override fun onAdDisplayed(maxAd: MaxAd) {
                            }

                            override fun onAdHidden(maxAd: MaxAd) {
                                prefs.putBoolean("showedAds", true)
                                prefs.apply()
                            }

                            override fun onAdClicked(maxAd: MaxAd) {
                            }

                            // A load failure goes to the Unity fallback, and each of its outcomes
                            // releases showedAds.
                            override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                                UnityAds.initialize(activity,"YOUR_UNITY_GAME_ID",false,object:IUnityAdsInitializationListener{
                                    override fun onInitializationComplete() {
                                        UnityAds.load("Interstitial_Android",object : IUnityAdsLoadListener {
                                            override fun onUnityAdsAdLoaded(placementId: String?) {
                                                prefs.putBoolean("showedAds", true)
                                                prefs.apply()
                                                UnityAds.show(activity,"Interstitial_Android", UnityAdsShowOptions(),object: IUnityAdsShowListener {
                                                    override fun onUnityAdsShowFailure(placementId: String?, error: UnityAds.UnityAdsShowError?, message: String?) {
                                                        prefs.putBoolean("showedAds", true)
                                                        prefs.apply()
                                                    }
                                                    override fun onUnityAdsShowStart(placementId: String?) {
                                                    }
                                                    override fun onUnityAdsShowClick(placementId: String?) {
                                                    }
                                                    override fun onUnityAdsShowComplete(placementId: String?, state: UnityAds.UnityAdsShowCompletionState?) {
                                                    }
                                                })
                                            }
                                            override fun onUnityAdsFailedToLoad(placementId: String?, error: UnityAds.UnityAdsLoadError?, message: String?) {
                                                prefs.putBoolean("showedAds", true)
                                                prefs.apply()
                                            }
                                        })
                                    }

                                    override fun onInitializationFailed(
                                        error: UnityAds.UnityAdsInitializationError?,
                                        message: String?
                                    ) {
                                        prefs.putBoolean("showedAds", true)
                                        prefs.apply()
                                    }
                                })
                            }

                            // A display failure uses the same Unity fallback and the same flag
                            // writes as a load failure.
                            override fun onAdDisplayFailed(maxAd: MaxAd, error: MaxError) {
                                UnityAds.initialize(activity,"YOUR_UNITY_GAME_ID",false,object:IUnityAdsInitializationListener{
                                    override fun onInitializationComplete() {
                                        UnityAds.load("Interstitial_Android",object : IUnityAdsLoadListener {
                                            override fun onUnityAdsAdLoaded(placementId: String?) {
                                                prefs.putBoolean("showedAds", true)
                                                prefs.apply()
                                                UnityAds.show(activity,"Interstitial_Android", UnityAdsShowOptions(),object: IUnityAdsShowListener {
                                                    override fun onUnityAdsShowFailure(placementId: String?, error: UnityAds.UnityAdsShowError?, message: String?) {
                                                        prefs.putBoolean("showedAds", true)
                                                        prefs.apply()
                                                    }
                                                    override fun onUnityAdsShowStart(placementId: String?) {
                                                    }
                                                    override fun onUnityAdsShowClick(placementId: String?) {
                                                    }
                                                    override fun onUnityAdsShowComplete(placementId: String?, state: UnityAds.UnityAdsShowCompletionState?) {
                                                    }
                                                })
                                            }
                                            override fun onUnityAdsFailedToLoad(placementId: String?, error: UnityAds.UnityAdsLoadError?, message: String?) {
                                                prefs.putBoolean("showedAds", true)
                                                prefs.apply()
                                            }
                                        })
                                    }

                                    override fun onInitializationFailed(
                                        error: UnityAds.UnityAdsInitializationError?,
                                        message: String?
                                    ) {
                                        prefs.putBoolean("showedAds", true)
                                        prefs.apply()
                                    }
                                })
                            }
                        })

                        // Starts the load. From here on, showedAds is restored only by the
                        // listener callbacks above.
                        ad.loadAd()
                    }
            }
        }
    }
}
