/*
 * Writes config=1 into "user_infor", then branches on the "first" flag in "first_launch". On a
 * first run it seeds several timestamps, copies the first line of the raw all_posts resource into
 * the private file config.txt, and opens MainActivity at once. Otherwise it restores the audio
 * track through PostSingleton and opens MainActivity after one second. On every launch it also
 * tracks "unlocked_time" and, when online, stores the Remote Config "domain" value.
 */
package com.veldelix

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity

import com.veldelix.utils.isInternetAvailable
import com.veldelix.utils.PostSingleton
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings

import java.io.IOException
import java.io.OutputStreamWriter

class SplashActivity : AppCompatActivity() {
    /**
     * Holds the "first_launch" preferences, while the local pref in onCreate shadows it and refers
     * to "user_infor".
     */
    private var pref: SharedPreferences? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Applied before super.onCreate so the theme is in place when the layout is inflated.
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        val pref: SharedPreferences = getSharedPreferences("user_infor", MODE_PRIVATE)
        val editor: SharedPreferences.Editor = pref.edit()
        editor.putInt("config", 1)
        editor.apply()

        this.pref = getSharedPreferences("first_launch", MODE_PRIVATE)

        if (this.pref!!.getBoolean("first", true)) {
            // Written to "user_infor" through editor: 3600000 ms is one hour ahead and 86400000 ms
            // is 24 hours ahead.
            editor.putLong("current_time", System.currentTimeMillis() + 3600000).apply()
            editor.putLong("sub_time", System.currentTimeMillis() + 3600000).apply()
            editor.putLong("rate_time", System.currentTimeMillis() + 3600000).apply()
            editor.putLong("header_adBanner_time", System.currentTimeMillis() + 86400000).apply()
            findViewById<LinearLayout>(R.id.loading).visibility = View.VISIBLE
            try {
                val inputStream = applicationContext.resources.openRawResource(R.raw.all_posts)
                val reader = inputStream.bufferedReader()
                // Only the first line is kept, and use closes the reader and the stream.
                val outputData = reader.use { it.readLine() }
                val outputStream = applicationContext.openFileOutput("config.txt", MODE_PRIVATE)
                val outputStreamWriter = OutputStreamWriter(outputStream)
                // MODE_PRIVATE replaces any existing config.txt.
                outputStreamWriter.use { it.write(outputData) }
                startActivity(Intent(applicationContext, MainActivity::class.java))
                finish()
            } catch (e: IOException) {
                // On failure MainActivity is not started, and the loading view stays visible.
                Log.e("Exception", "File write failed")
            }
        } else {
            PostSingleton.instance.onCheckSharedPreferencesAudioTrack(applicationContext)
            val handler = Handler(Looper.getMainLooper())
            handler.postDelayed({
                startActivity(Intent(applicationContext, MainActivity::class.java))
                finish()
            }, 1000)
        }
        // On the first check it stores a time 24 hours ahead. Once a later launch finds that time
        // passed, it sets time_unlocked to true.
        if (!pref.contains("unlocked_time")) {
            editor.putLong("unlocked_time", System.currentTimeMillis() + 86400000).apply()
        } else if (pref.getLong("unlocked_time", 0) < System.currentTimeMillis()) {
            editor.putBoolean("time_unlocked", true).apply()
        }

        if (isInternetAvailable(this)) {
            val mFirebaseRemoteConfig: FirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
            // Fetches made within 3600 seconds of the last one are served from the cached values.
            var configSettings: FirebaseRemoteConfigSettings = FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600)
                .build()
            mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings)
            mFirebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)

            mFirebaseRemoteConfig.fetchAndActivate().addOnCompleteListener(this) { task ->
                if (task.isSuccessful) {
                    // Only a successful fetch and activate updates "domain", so the stored value
                    // is unchanged on failure.
                    val domain = mFirebaseRemoteConfig.getString("domain")
                    editor.putString("domain", domain).apply()
                }
            }
        }
    }
}
