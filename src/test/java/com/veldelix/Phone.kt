package com.veldelix

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.MediaFormat
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.SystemClock
import android.view.View
import com.android.volley.CacheDispatcher
import com.android.volley.NetworkDispatcher
import org.robolectric.RuntimeEnvironment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.io.IOException
import java.net.Socket
import java.time.Duration

/**
 * Plays the phone's part for the tests and the start: the stub backend, a Wi-Fi network, and the
 * activities that the app asks to start.
 */
object Phone {
    val app: Context get() = RuntimeEnvironment.getApplication()

    /** Starts stubs/backend once for the whole JVM, unless something already answers on 443. */
    fun startBackend() {
        synchronized(System.getProperties()) {
            if (System.getProperty("stub.backend") != null) return
            System.setProperty("stub.backend", "started")
        }
        if (answers()) return
        val java = File(System.getProperty("java.home"), "bin/java").path
        val process = ProcessBuilder(java, "stubs/backend/StubBackend.java", "443", "target/stub.jks", "changeit")
            .redirectOutput(File("target/stub-backend.log")).redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        repeat(600) {
            if (answers()) return
            Thread.sleep(100)
        }
        throw IllegalStateException("the stub backend did not start, see target/stub-backend.log")
    }

    private fun answers() = try {
        Socket("127.0.0.1", 443).close(); true
    } catch (e: IOException) {
        false
    }

    /** The device is online through Wi-Fi, has its MP3 decoder, and the backend answers. */
    fun online() {
        startBackend()
        decoders()
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** The device loses its network. */
    fun offline() {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance())
    }

    /**
     * The phone's MP3 decoder, which media3 reaches through MediaCodec "audio/mpeg": a Robolectric
     * codec that passes the frames through, as media3's own Robolectric codec configuration does.
     */
    private fun decoders() {
        val format = MediaFormat().apply { setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_MPEG) }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("host.audio.mpeg")
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).build())
            .build())
        ShadowMediaCodec.addDecoder("host.audio.mpeg", ShadowMediaCodec.CodecConfig(100_000, 100_000) { input, output ->
            output.put(input)
        })
    }

    /**
     * Runs the main thread, letting time pass, until the condition holds. The app does its Room
     * writes and thumbnail downloads on the same two-thread coroutine pool, so a busy machine may
     * take a while.
     */
    fun waitUntil(what: String, timeoutMs: Long = 60000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            ServiceHost.run()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** The live dispatcher threads of every Volley queue the app has built: one queue runs five. */
    fun volleyThreads() = Thread.getAllStackTraces().keys.count { it is NetworkDispatcher || it is CacheDispatcher }

    /** Lets the main thread run for a while. */
    fun idle(ms: Long = 500) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            ServiceHost.run()
            Thread.sleep(10)
        }
    }

    /** Launches the app from its launcher entry, as a phone does, and returns the main screen. */
    fun launch(): MainActivity {
        val splash = startLauncher()
        waitUntil("the splash to hand over") {
            shadowOf(splash).peekNextStartedActivity()?.component?.className == MainActivity::class.java.name
        }
        return next(splash)
    }

    /** Installs the app and starts its launcher activity: the splash. */
    fun startLauncher(): Activity {
        shadowOf(app as Application).grantPermissions(*installTimePermissions)
        startProviders()
        return start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
    }

    /** The manifest's normal permissions, which Android grants when it installs the app. */
    private val installTimePermissions = arrayOf(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
        Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.WAKE_LOCK, Manifest.permission.FOREGROUND_SERVICE,
        Manifest.permission.FOREGROUND_SERVICE_MEDIA_PLAYBACK, Manifest.permission.FOREGROUND_SERVICE_DATA_SYNC)

    /** Creates the content providers the manifest declares, as Android does when it starts the app's process. */
    @Suppress("UNCHECKED_CAST")
    private fun startProviders() {
        val providers = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers ?: return
        for (info in providers) Robolectric.buildContentProvider(Class.forName(info.name) as Class<ContentProvider>).create(info)
    }

    /** Starts the activity an intent names, through its whole start-up. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> start(intent: Intent): T {
        val component = intent.component ?: intent.resolveActivity(app.packageManager)
        val type = Class.forName(component.className) as Class<T>
        val controller: ActivityController<T> = Robolectric.buildActivity(type, intent.setComponent(component))
        controller.setup()
        idle(100)
        return controller.get()
    }

    /** Starts the activity that [from] asked for last. */
    fun <T : Activity> next(from: Activity): T {
        val intent = shadowOf(from).nextStartedActivity ?: throw AssertionError("${from.javaClass.simpleName} started nothing")
        return start(intent)
    }

    /** Draws the screen once, as the phone does each frame: view animations and sliding drawers move only while drawn. */
    fun frame(activity: Activity) {
        val root = activity.window.decorView
        // The frame's time, as ViewRootImpl.draw sets it; view animations read it.
        ReflectionHelpers.setField(ReflectionHelpers.getField<Any>(root, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis())
        root.draw(Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)))
    }

    /** Hands [activity]'s result back to [caller], the activity that started it, as Android does once it finishes. */
    fun result(activity: Activity, caller: Activity) {
        shadowOf(caller).receiveResult(activity.intent, shadowOf(activity).resultCode, shadowOf(activity).resultIntent)
        idle(100)
    }

    /** Taps a view. */
    fun tap(view: View) {
        view.performClick()
        idle(100)
    }
}
