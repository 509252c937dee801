package com.veldelix

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.os.Bundle
import android.os.Process
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.media3.common.Player
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.media3.session.MediaSession
import androidx.recyclerview.widget.RecyclerView
import com.veldelix.database.PostDatabase
import com.veldelix.database.bookmark.BookmarkDatabase
import com.veldelix.service.AbPlayerService
import com.veldelix.utils.PostSingleton
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Modifier
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** The steps the player tests share: reaching the player as a user does, and looking at what plays. */
object PlayerHost {
    /** Hot posts on the home tab, in order: 106 (10 chapters), 107 (1, SoundCloud), 108 (1), 109 (3), 110 (5, SoundCloud). */
    const val TEN_CHAPTERS = 0
    const val ONE_CHAPTER_SOUNDCLOUD = 1
    const val ONE_CHAPTER = 2
    const val THREE_CHAPTERS = 3
    const val FIVE_CHAPTERS_SOUNDCLOUD = 4

    /** Launches the app and opens the hot post at [card] on the home tab. */
    fun openPost(card: Int): PostInfoActivity {
        freshInstall()
        Phone.online()
        val main = Phone.launch()
        val hot = main.findViewById<RecyclerView>(R.id.hot_recycler)
        Phone.waitUntil("the hot posts") {
            hot.getChildAt(card)?.findViewById<TextView>(R.id.book_tile_id)?.text?.isNotEmpty() == true
        }
        Phone.tap(hot.getChildAt(card))
        return Phone.next(main)
    }

    /** Taps play on the post's details and returns the player screen. */
    fun play(info: PostInfoActivity): PlayerActivity {
        Phone.tap(button(info, info.getString(R.string.play_audiobook)))
        return Phone.next(info)
    }

    /** Opens the hot post at [card] and taps play; [before] may change the post first. */
    fun openPlayer(card: Int, before: () -> Unit = {}): PlayerActivity {
        val info = openPost(card)
        before()
        return play(info)
    }

    /**
     * Each test's phone has the app freshly installed, while Robolectric keeps the app's classes,
     * and so their process-wide singletons, from one test to the next: start those anew, the
     * view model factory too, which holds the first test's app and would open that test's database.
     * The broadcast manager stays, as the Facebook SDK keeps the one it took, but loses the former
     * test's receivers.
     */
    private fun freshInstall() {
        for ((type, name) in listOf(PostDatabase::class.java to "instance", BookmarkDatabase::class.java to "instance",
            ViewModelProvider.AndroidViewModelFactory::class.java to "sInstance")) {
            type.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        val broadcasts = LocalBroadcastManager.getInstance(Phone.app)
        for (name in listOf("mReceivers", "mActions", "mPendingBroadcasts")) {
            val held = LocalBroadcastManager::class.java.getDeclaredField(name).apply { isAccessible = true }.get(broadcasts)
            held.javaClass.getMethod("clear").invoke(held)
        }
        val fresh = PostSingleton::class.java.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
        for (field in PostSingleton::class.java.declaredFields.filter { !Modifier.isStatic(it.modifiers) }) {
            field.isAccessible = true
            field.set(PostSingleton.instance, field.get(fresh))
        }
    }

    /** Opens the player and waits until its seek bar moves. */
    fun playing(card: Int, before: () -> Unit = {}): PlayerActivity {
        val player = openPlayer(card, before)
        val seekBar = player.findViewById<SeekBar>(R.id.track_seekbar)
        Phone.waitUntil("playback") { seekBar.progress > 0 }
        return player
    }

    /** The ExoPlayer the running AbPlayerService plays with, as its media session gives it. */
    val player: Player
        get() = ServiceHost.running(AbPlayerService::class.java)!!.onGetSession(
            MediaSession.ControllerInfo.createTestOnlyControllerInfo(
                Phone.app.packageName, Process.myPid(), Process.myUid(), 0, 0, false, Bundle.EMPTY
            )
        )!!.player

    /** Signs a new user in, as the sign-in screen leaves it, and returns the user's id. */
    fun signIn(context: Context): String {
        val id = "player-" + System.nanoTime()
        context.getSharedPreferences("user_infor", Context.MODE_PRIVATE).edit()
            .putBoolean("signed", true).putString("id", id).putString("name", "Người Nghe").apply()
        return id
    }

    /** Whether the app finds the service running, as it asks ActivityManager. */
    fun running(name: Int): Boolean = Phone.app.getSystemService(ActivityManager::class.java)
        .getRunningServices(Int.MAX_VALUE).any { it.service.className == Phone.app.getString(name) }

    /** What the stub backend answers to a POST of [form] to its endpoint, as another client would ask it. */
    fun backend(endpoint: String, vararg form: Pair<String, String>): String {
        val connection = URL("https://api.example/vietnamese/android/bachtruyen_v4/$endpoint.php").openConnection() as HttpURLConnection
        connection.doOutput = true
        connection.outputStream.use { out ->
            out.write(form.joinToString("&") { (k, v) -> k + "=" + URLEncoder.encode(v, "UTF-8") }.toByteArray())
        }
        return connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
    }

    /** The drawable resource an ImageView shows. */
    fun image(view: ImageView): Int = shadowOf(view.drawable).createdFromResId

    /** The view showing [text] on the activity's screen. */
    fun button(activity: Activity, text: String): View = find(activity.window.decorView, text)!!

    /** The view showing [text] in [view]'s tree. */
    fun find(view: View, text: String): View? = when (view) {
        is TextView -> view.takeIf { it.text.toString() == text }
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }
}
