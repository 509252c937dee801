/*
 * Plays an audiobook's chapters as one ExoPlayer playlist inside a MediaSessionService, either
 * streamed from remote URLs or read from downloaded MP3 files. onStartCommand reads the track from
 * PostSingleton, restores the saved bookmark and posts NEXT_PLAY to the main handler, which builds
 * the playlist with onPlayerArchiveLink or onHandlerGetPlayerOffline. Playback commands arrive
 * from in-app local broadcasts (localReceiver), from notification buttons as system broadcasts
 * (receiver) and from media buttons on the session, and each one updates isPause and
 * currentChapter and mirrors them into PostSingleton. A one-second timer broadcasts the position
 * to listeners, and a ten-second timer saves it as a local bookmark. onDestroy also sends that
 * bookmark to the server when the user is signed in and online.
 */
package com.veldelix.service

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.media.AudioManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.widget.Toast

import androidx.annotation.OptIn
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSession.ControllerInfo
import androidx.media3.session.MediaSessionService
import androidx.media3.session.MediaStyleNotificationHelper

import com.android.volley.Response
import com.android.volley.VolleyError
import com.veldelix.utils.RequestQueueSingleton
import com.veldelix.R
import com.veldelix.database.Post
import com.veldelix.database.bookmark.Bookmark
import com.veldelix.database.bookmark.BookmarkRepository
import com.veldelix.stringrequest.UpdateBookMarkRequest
import com.veldelix.utils.isInternetAvailable
import com.veldelix.utils.PostSingleton

import java.io.File
import java.util.Timer
import java.util.TimerTask

/**
 * Handles audio-focus callbacks itself. Almost every control path writes isPause and
 * currentChapter back into PostSingleton, so other screens read playback state from there rather
 * than asking this service.
 */
class AbPlayerService : MediaSessionService(), AudioManager.OnAudioFocusChangeListener {
    /**
     * Built in onSetupPlayer during onCreate, and every later use asserts non-null, so no receiver
     * or handler message may run before onCreate.
     */
    private var simpleExoPlayer: ExoPlayer? = null
    private var postID = 0
    /**
     * Copied from the post; the value 3 selects the downloaded-file path in handler message
     * NEXT_PLAY and makes the "config" broadcast do nothing. Any other value streams from URLs.
     */
    private var status = 0
    private var numberOfChapters = 0
    private var slugTitle: String? = null
    /**
     * duration and passTime are milliseconds stored as Int, taken from the player's duration and
     * currentPosition. A duration of 0 means it has not yet been read for the current chapter.
     */
    private var duration = 0
    private var passTime = 0
    /**
     * The position in ms that a freshly built playlist seeks to. It is set from the bookmark or
     * copied from passTime before a "config" rebuild, and zeroed on every chapter change so the
     * new chapter starts at 0.
     */
    private var returnPasstime = 0

    /**
     * 1-based chapter number; the matching playlist index is always currentChapter - 1.
     */
    private var currentChapter = 1
    private var isPause = false
    private var manager: NotificationManager? = null
    /**
     * Set only when a track with isFull == 1 reaches STATE_ENDED while streaming; updateBookMark
     * sends it as the completion flag "1" or "0".
     */
    private var isEnd = false
    private var bookMark: Bookmark? = null
    private var builder: NotificationCompat.Builder? = null
    private var isFull = 0
    /**
     * True once one automatic source switch has been tried after a streaming error; a second error
     * then stops the service.
     */
    private var autoConfig = false
    /**
     * Source choice for streaming. 2 builds URLs from archiveLink only, and 1 prefers soundCloud
     * ids and falls back to archiveLink. It is read from prefs in onCreate, replaced by the
     * "config" broadcast and flipped between 1 and 2 on the first playback error.
     */
    private var config = 1
    private var archiveListener: Player.Listener? = null
    private var archiveLink: String? = null
    /**
     * Filled only when status != 3 in onStartCommand, and read only by onPlayerArchiveLink, which
     * also runs only when status != 3.
     */
    private lateinit var soundCloud: Array<String>
    private lateinit var repository: BookmarkRepository
    private var audioManager: AudioManager? = null
    private var wifiLock: WifiManager.WifiLock? = null
    private var mediaSession: MediaSession? = null
    /**
     * timer posts GET_TIME every second for position broadcasts; bookmarkTimer posts GET_TIME_MARK
     * and saves a bookmark every 10 seconds.
     */
    private var timer: Timer? = null
    private var bookmarkTimer: Timer? = null

    /**
     * Sleep-timer handler and its pending runnable, set by appTimer and cancelled by "stop_timer".
     */
    private var handlerTimer: Handler? = null
    private var runnableTimer: Runnable? = null

    /**
     * Becomes true after any in-app or notification control is used. While true, STATE_READY no
     * longer recreates the per-second position timer.
     */
    private var localController: Boolean = false
    /**
     * Guards the one-time read of duration in STATE_READY; every chapter change resets it so the
     * next chapter's length is read.
     */
    private var durationset = false

    /**
     * Created once in onCreate and reused for every broadcast; each putExtra overwrites the
     * previous value under the same key.
     */
    private var durationIntent: Intent? = null
    private var passtimeIntent: Intent? = null


    /**
     * Receives in-app commands through LocalBroadcastManager. Delivery is on the main thread, the
     * same thread as the player and handler.
     */
    private val localReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == "set_seekbar_value") {
                // The value is a position in ms within the current chapter; seeking always resumes
                // playback as well.
                passTime = intent.getIntExtra("seekbar_value", 0)
                simpleExoPlayer!!.seekTo(passTime.toLong())
                simpleExoPlayer!!.playWhenReady = true
                isPause = false
                PostSingleton.getInstance().isPause = isPause
            } else if (intent.action == "controller_play_pause") {
                localController = true
                // Follows the pause flag the sender has already written into PostSingleton instead
                // of toggling its own isPause, so the service ends up in the state the UI shows.
                if (PostSingleton.getInstance().isPause) {
                    simpleExoPlayer!!.playWhenReady = false
                    isPause = true
                    PostSingleton.getInstance().isPause = isPause
                    onSetupNotification(false)
                } else {
                    simpleExoPlayer!!.playWhenReady = true
                    isPause = false
                    PostSingleton.getInstance().isPause = isPause
                    onSetupNotification(true)
                }
            } else if (intent.action == "next_play") {


                localController = true

                // Only advances when a later chapter exists; on the last chapter the broadcast is
                // ignored.
                if (currentChapter < numberOfChapters) {
                    isPause = false
                    PostSingleton.getInstance().isPause = isPause
                    duration = 0
                    passTime = 0
                    returnPasstime = 0
                    // The player index is 0-based and chapters are 1-based, so index + 2 is the
                    // next chapter. For example, index 2 (chapter 3) gives chapter 4, and
                    // seekTo(3, 0) starts it from the beginning.
                    currentChapter = simpleExoPlayer!!.currentMediaItemIndex + 2
                    durationset = false
                    simpleExoPlayer!!.seekTo(currentChapter - 1, 0)
                    simpleExoPlayer!!.playWhenReady = true


                    PostSingleton.getInstance().currentChapter = currentChapter

                }
            } else if (intent.action == "prev_play") {
                localController = true
                // Nothing happens on chapter 1, as with the notification's previous button.
                if (currentChapter > 1) {
                    isPause = false
                    PostSingleton.getInstance().isPause = isPause
                    duration = 0
                    passTime = 0
                    returnPasstime = 0
                    durationset = false
                    // The current index equals the previous chapter's number. For example, index 2
                    // (chapter 3) gives chapter 2, and seekTo(1, 0) plays it from 0.
                    currentChapter = simpleExoPlayer!!.currentMediaItemIndex
                    simpleExoPlayer!!.seekTo(currentChapter - 1, 0)
                    simpleExoPlayer!!.playWhenReady = true

                    PostSingleton.getInstance().currentChapter = currentChapter
                }
            } else if (intent.action == "playing_the_chapter_is_selected") {
                isPause = false
                PostSingleton.getInstance().isPause = isPause
                duration = 0
                passTime = 0
                returnPasstime = 0
                durationset = false
                // The chosen chapter is read from PostSingleton, where the sender put it before
                // broadcasting.
                currentChapter = PostSingleton.getInstance().currentChapter

                simpleExoPlayer!!.seekTo(currentChapter - 1, 0)
                simpleExoPlayer!!.playWhenReady = true

            } else if (intent.action == "start_timer") {
                // The extra is a whole number of minutes; it is kept in the companion's
                // turnoffTime so other code can read the active setting.
                turnoffTime = intent.getIntExtra("timer", 0)
                appTimer(turnoffTime)
            } else if (intent.action == "stop_timer") {
                turnoffTime = 0
                // runnableTimer is always set whenever handlerTimer is, because appTimer creates
                // the handler before assigning the runnable.
                if (handlerTimer != null) {
                    handlerTimer!!.removeCallbacks(runnableTimer!!)
                }
            } else if (intent.action == "setting_speed") {
                // PlaybackParameters(speed) changes only the speed and keeps pitch at 1.
                val speed = PostSingleton.getInstance().speed
                if (simpleExoPlayer != null) {
                    val playbackParameters = PlaybackParameters(speed)
                    simpleExoPlayer!!.playbackParameters = playbackParameters
                }
            } else if (intent.action == "config") {
                // Has an effect only for streamed tracks. passTime is copied into returnPasstime
                // so the playlist rebuilt with the new source resumes at the same point.
                if (status != 3) {
                    isPause = false
                    PostSingleton.getInstance().isPause = isPause
                    durationset = false
                    config = intent.getIntExtra("config", 1)
                    Log.d("CONFIG", "" + config)
                    Log.d("CONFIG", archiveLink!!)
                    returnPasstime = passTime
                    onPlayerArchiveLink(archiveLink)
                }
            } else if (intent.action == "redo_next") {
                // Skips 20 s forward, clamped to the chapter length. For example, passTime 95000
                // with duration 100000 becomes 115000, which is clamped to 100000.
                passTime += 20000
                if (passTime > duration) passTime = duration
                simpleExoPlayer!!.seekTo(passTime.toLong())
                simpleExoPlayer!!.playWhenReady = true
                isPause = false
                PostSingleton.getInstance().isPause= isPause
            } else if (intent.action == "redo_prev") {
                // Skips 20 s back, clamped at 0. For example, 12000 becomes -8000 and then 0.
                passTime -= 20000
                if (passTime < 0) passTime = 0
                simpleExoPlayer!!.seekTo(passTime.toLong())
                simpleExoPlayer!!.playWhenReady = true
                isPause = false
                PostSingleton.getInstance().isPause= isPause
            } else if (intent.action == "on_pause" || intent.action == "on_stop") {
                // Stops the per-second position broadcasts; "on_resume" restarts them.
                if (timer != null) {
                    timer!!.cancel()
                    timer!!.purge()
                }
            } else if (intent.action == "on_resume") {
                if (timer != null) {
                    timer!!.cancel()
                    timer!!.purge()
                }
                // A cancelled java.util.Timer cannot schedule again, so a new one is created
                // before the task is scheduled.
                timer = Timer()
                timer!!.schedule(object : TimerTask() {
                    override fun run() {
                        handler.sendEmptyMessage(GET_TIME)
                    }
                }, 0, 1000)
            }
        }
    }

    /**
     * Registered with the system in onCreate rather than with LocalBroadcastManager, because the
     * notification buttons fire PendingIntent broadcasts that pass through the system.
     */
    @SuppressLint("UnspecifiedImmutableFlag")
    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == "controller_play_pause_from_notify_server") {
                localController = true
                // Toggles the service's own isPause, because no in-app sender has updated
                // PostSingleton before a notification tap.
                if (!isPause) {
                    simpleExoPlayer!!.playWhenReady = false
                    isPause = true
                    PostSingleton.getInstance().isPause = isPause
                    onSetupNotification(false)
                } else {
                    simpleExoPlayer!!.playWhenReady = true
                    isPause = false
                    PostSingleton.getInstance().isPause = isPause
                    onSetupNotification(true)
                }
                // Relays the change as a local broadcast so in-app screens can refresh their
                // play/pause state.
                LocalBroadcastManager.getInstance(applicationContext)
                    .sendBroadcast(Intent("controller_play_pause_from_notify"))
            } else if (intent.action == "audio_nextfromnotify") {
                localController = true
                // Uses the same index + 2 arithmetic as "next_play". On the last chapter it
                // broadcasts "upgrade_app" instead of moving.
                if (currentChapter < numberOfChapters) {
                    isPause = false
                    PostSingleton.getInstance().isPause = isPause
                    duration = 0
                    passTime = 0
                    returnPasstime = 0
                    currentChapter = simpleExoPlayer!!.currentMediaItemIndex + 2
                    durationset = false
                    simpleExoPlayer!!.seekTo(currentChapter - 1, 0)
                    simpleExoPlayer!!.playWhenReady = true
                    PostSingleton.getInstance().currentChapter = currentChapter
                    LocalBroadcastManager.getInstance(applicationContext)
                        .sendBroadcast(Intent("status_loader"))
                } else {
                    LocalBroadcastManager.getInstance(applicationContext)
                        .sendBroadcast(Intent("upgrade_app"))
                }
            } else if (intent.action == "audio_prevfromnotify") {
                localController = true
                // Nothing happens on chapter 1. Otherwise the current index becomes the previous
                // chapter, as in "prev_play", and "status_loader" is broadcast.
                if (currentChapter > 1) {
                    isPause = false
                    PostSingleton.getInstance().isPause = isPause
                    duration = 0
                    passTime = 0
                    returnPasstime = 0
                    durationset = false
                    currentChapter = simpleExoPlayer!!.currentMediaItemIndex
                    simpleExoPlayer!!.seekTo(currentChapter - 1, 0)
                    simpleExoPlayer!!.playWhenReady = true
                    PostSingleton.getInstance().currentChapter = currentChapter
                    LocalBroadcastManager.getInstance(applicationContext)
                        .sendBroadcast(Intent("status_loader"))
                }
            }
        }
    }

    /**
     * Main-looper handler that runs all timer work on the player's thread. NEXT_PLAY rebuilds the
     * playlist, GET_TIME broadcasts the position and GET_TIME_MARK only refreshes passTime.
     * Returning false leaves the message unhandled for the Handler's own dispatch.
     */
    val handler: Handler = Handler(
        Looper.getMainLooper()
    ) {
        when (it.what) {
            // NEXT_PLAY is posted by onStartCommand once the track fields are loaded.
            NEXT_PLAY -> {
                if (timer != null) {
                    timer!!.cancel()
                    timer!!.purge()
                }
                if (bookmarkTimer != null) {
                    bookmarkTimer!!.cancel()
                    bookmarkTimer!!.purge()
                }
                // Both timers are cancelled and recreated because a cancelled Timer cannot
                // schedule again, and the READY listeners schedule onto these instances.
                timer = Timer()
                bookmarkTimer = Timer()
                isPause = false
                duration = 0
                passTime = 0
                if (simpleExoPlayer != null) {
                    if (simpleExoPlayer!!.playWhenReady) {
                        simpleExoPlayer!!.playWhenReady = false
                    }
                }

                // Streams for any status except 3, which uses the downloaded files; both paths
                // seek to currentChapter - 1 at returnPasstime.
                if (status != 3) {
                    onPlayerArchiveLink(archiveLink)
                } else {
                    onHandlerGetPlayerOffline()
                }
                PostSingleton.getInstance().currentChapter =
                    currentChapter
                PostSingleton.getInstance().isPause = isPause
            }
            GET_TIME -> {
                // Duration is read lazily on the first tick with duration 0. Each tick reuses
                // passtimeIntent with the latest position and length in ms.
                if (duration == 0) duration = simpleExoPlayer!!.duration.toInt()
                passTime = simpleExoPlayer!!.currentPosition.toInt()
                passtimeIntent!!.putExtra("passtime", passTime)
                passtimeIntent!!.putExtra("audio_duration", duration)
                LocalBroadcastManager.getInstance(applicationContext)
                    .sendBroadcast(passtimeIntent!!)
            }
            // bookMarkAction runs on the Timer thread right after this message is posted, so it
            // may save the passTime from the previous tick.
            GET_TIME_MARK -> passTime = simpleExoPlayer!!.currentPosition.toInt()
        }
        false
    }

    /**
     * Negative focus values are the loss cases, so any loss pauses. A gain resumes only if the
     * user had not paused, so a manual pause survives a focus return.
     */
    override fun onAudioFocusChange(focusChange: Int) {
        if (focusChange <= 0) {
            simpleExoPlayer?.playWhenReady = false
        } else if (!isPause) {
            simpleExoPlayer?.playWhenReady = true
        }
    }

    /**
     * The player and session must exist before the receivers are registered, because every
     * receiver branch dereferences simpleExoPlayer.
     */
    override fun onCreate() {
        super.onCreate()
        onSetupPlayer()
        config = getSharedPreferences("user_infor", MODE_PRIVATE)
            .getInt("config", 1)
        Log.d("CONFIG", "" + config)

        // Some registered actions have no branch in localReceiver and are received without effect.
        LocalBroadcastManager.getInstance(applicationContext).registerReceiver(
            localReceiver, IntentFilter("set_seekbar_value")
                .apply {
                    addAction("controller_play_pause")
                    addAction("extracted_link")
                    addAction("errror_extract_link")
                    addAction("playing_the_chapter_is_selected")
                    addAction("controller_player")
                    addAction("next_play")
                    addAction("prev_play")
                    addAction("start_timer")
                    addAction("stop_timer")
                    addAction("setting_speed")
                    addAction("config")
                    addAction("redo_next")
                    addAction("redo_prev")
                    addAction("on_resume")
                    addAction("on_pause")
                    addAction("on_stop")

                })
        durationIntent = Intent("audio_duration")
        passtimeIntent = Intent("audio_passtime")

        // RECEIVER_EXPORTED is required here because the notification's PendingIntent broadcasts
        // come through the system from outside the app's local bus.
        ContextCompat.registerReceiver(
            this, receiver, IntentFilter("controller_play_pause_from_notify_server").apply {
                addAction("audio_nextfromnotify")
                addAction("audio_prevfromnotify")

            }, ContextCompat.RECEIVER_EXPORTED
        )
         }

    /**
     * Either stops the service, for the notification's dismiss action, or loads the track from
     * PostSingleton and starts playback through handler message NEXT_PLAY.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // Asserts the intent is non-null; the "STOP_SERVICE" action comes from the Dismiss
        // PendingIntent built in onSetupNotification.
        if (intent!!.action != null && intent.action == "STOP_SERVICE") {
            LocalBroadcastManager.getInstance(applicationContext)
                .sendBroadcast(Intent("STOP_SERVICE"))
            PostSingleton.getInstance().isPause = true
            stopSelf()
        } else {
            val post = PostSingleton.getInstance().audioTrack
            postID = post!!.pID
            isFull = post.isFull
            status = post.status
            slugTitle = post.slugTitle
            archiveLink = post.archiveLink
            numberOfChapters = post.numberofchapters
            repository = BookmarkRepository(applicationContext)
            // If no chapter was explicitly selected, the bookmark decides the chapter and resume
            // position; otherwise the selected chapter is used and returnPasstime keeps its
            // current value.
            if (!PostSingleton.getInstance().chapterSelected) checkingBookMark(postID) else currentChapter =
                PostSingleton.getInstance().currentChapter
            PostSingleton.getInstance().chapterSelected = false
            // Starts passTime at the resume point, so the first saved bookmark does not reset to 0
            // before playback reports a position.
            passTime = returnPasstime
            if (status != 3) {
                // Comma-separated ids, one per chapter in order. For example, "a,b,c" gives
                // soundCloud[0] for chapter 1 through soundCloud[2] for chapter 3.
                soundCloud = post.soundcloud!!.split(",".toRegex()).toTypedArray()
            }
            // Saved after the bookmark lookup, so "current_chapter" holds the chapter playback is
            // about to start from.
            saveAudioTrackPref(post)
            PostSingleton.getInstance().audioTrack = post
            // The playlist is built asynchronously on the main looper after this method returns.
            handler.sendEmptyMessage(NEXT_PLAY)
        }

        // START_NOT_STICKY: if the process is killed, the service is not recreated with a null
        // intent.
        return START_NOT_STICKY
    }

    /**
     * Creates the player, binds it to a MediaSession with a media-button callback, holds a Wi-Fi
     * lock for streaming and requests audio focus; onDestroy releases each of these.
     */
    private fun onSetupPlayer() {
        manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        timer = Timer()
        bookmarkTimer = Timer()

        simpleExoPlayer = ExoPlayer.Builder(this).build()

        // Releases any earlier session before a new one is built around the new player.
        mediaSession?.release()
        mediaSession = MediaSession.Builder(this, simpleExoPlayer!!).setCallback(
            object : MediaSession.Callback {
                @OptIn(
                    UnstableApi::class
                )
                override fun onMediaButtonEvent(
                    session: MediaSession, controllerInfo: ControllerInfo, intent: Intent
                ): Boolean {
                    // A media-button intent without a KeyEvent is reported as unhandled.
                    val event = intent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)
                        ?: return false
                    // Only key-up events change state; key-down and unlisted keys go to the
                    // session's default handling.
                    if (event.action == KeyEvent.ACTION_UP) {
                        when (event.keyCode) {
                            // PLAY and PAUSE update state and then fall through to the default
                            // handling at the end, while PLAY_PAUSE and STOP return true and
                            // consume the event.
                            KeyEvent.KEYCODE_MEDIA_PLAY -> {
                                simpleExoPlayer!!.playWhenReady = true
                                isPause = false
                                PostSingleton.getInstance().isPause = isPause
                                onSetupNotification(true)
                            }

                            KeyEvent.KEYCODE_MEDIA_PAUSE -> {
                                simpleExoPlayer!!.playWhenReady = false
                                isPause = true
                                PostSingleton.getInstance().isPause = isPause
                                onSetupNotification(false)
                            }

                            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                                if (isPause) {
                                    simpleExoPlayer!!.playWhenReady = true
                                    isPause = false
                                    PostSingleton.getInstance().isPause = isPause
                                    onSetupNotification(true)
                                } else {
                                    simpleExoPlayer!!.playWhenReady = false
                                    isPause = true
                                    PostSingleton.getInstance().isPause = isPause
                                    onSetupNotification(false)
                                }
                                return true
                            }

                            KeyEvent.KEYCODE_MEDIA_STOP -> {
                                stopSelf()
                                return true
                            }

                            // NEXT and PREVIOUS return false, so the chapter is not changed from
                            // media buttons here.
                            KeyEvent.KEYCODE_MEDIA_NEXT -> {
                                return false
                            }

                            KeyEvent.KEYCODE_MEDIA_PREVIOUS -> {
                                return false
                            }
                        }
                    }
                    return super.onMediaButtonEvent(session, controllerInfo, intent)
                }
            }).build()

        val wifiManager =
            applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
        // The low-latency lock mode exists only from API 29; older versions use the
        // high-performance mode.
        val wifiLockMode = if (Build.VERSION.SDK_INT >= 29) WifiManager.WIFI_MODE_FULL_LOW_LATENCY else WifiManager.WIFI_MODE_FULL_HIGH_PERF
        wifiLock = wifiManager.createWifiLock(wifiLockMode, "mylock")
        wifiLock!!.acquire()



        audioManager = getSystemService(AUDIO_SERVICE) as AudioManager

                // Uses the stream-based focus request with this service as the listener; onDestroy
                // abandons focus with the same listener.
                audioManager!!.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
    }

    /**
     * Rebuilds the media notification and promotes the service to the foreground with it. isPlay
     * decides whether the middle button shows a pause or a play icon.
     */
    @SuppressLint("RestrictedApi", "NewApi", "UnspecifiedImmutableFlag")
    private fun onSetupNotification(isPlay: Boolean) {
        // The cover image is read from the app-private "audiobooks_thumbnails" directory under the
        // name audiobook_<postID>.jpg.
        val thumbnail = File(
            ContextWrapper(applicationContext).getDir(
                "audiobooks_thumbnails", MODE_PRIVATE
            ), "audiobook_" + postID + ".jpg"
        )
        // decodeFile returns null when the file is missing or unreadable, and the notification
        // then has no large icon.
        val bitmap = BitmapFactory.decodeFile(thumbnail.absolutePath)
        val intentDismiss = Intent(
            this,
            AbPlayerService::class.java
        ).setAction(
            "STOP_SERVICE"
        )
        // The Dismiss button starts this same service with "STOP_SERVICE", which onStartCommand
        // handles by stopping.
        val actionDismiss = PendingIntent.getService(this, 0, intentDismiss, PendingIntent.FLAG_IMMUTABLE)

        val controller_play = Intent("controller_play_pause_from_notify_server")
        val controller_next = Intent("audio_nextfromnotify")
        val controller_prev = Intent("audio_prevfromnotify")
        // All three broadcasts use request code 0, but their actions differ, so each gets its own
        // PendingIntent instead of replacing another.
        val action_pause = PendingIntent.getBroadcast(
            this, 0, controller_play,
            PendingIntent.FLAG_IMMUTABLE
        )
        val action_next = PendingIntent.getBroadcast(
            this,
            0,
            controller_next,
            PendingIntent.FLAG_IMMUTABLE
        )
        val action_prev =
            PendingIntent.getBroadcast(
                this,
                0,
                controller_prev,
                PendingIntent.FLAG_IMMUTABLE
            )
        // Channels exist only from Android O. Creating an existing channel again with the same id
        // leaves it unchanged, so calling this on every update is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "com.veldelix",
                "com.veldelix",
                NotificationManager.IMPORTANCE_HIGH
            )
            manager!!.createNotificationChannel(channel)
        }

        // Both branches add the same four actions in the same order, so index 1 in the compact
        // view is always the play/pause button.
        if (isPlay) {
            builder = NotificationCompat.Builder(
                this, "com.veldelix"
            )
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(bitmap).setOnlyAlertOnce(true) // so when data is updated don't make sound and alert
                .addAction(R.drawable.baseline_skip_previous_24, "Previous", action_prev)
                .addAction(R.drawable.baseline_pause_circle_24, "Pause", action_pause)
                .addAction(R.drawable.baseline_skip_next_24,"Next",action_next)
                .addAction(R.drawable.baseline_close_24, "Dismiss", actionDismiss)

                // Apply the media style template
                .setStyle(
                    MediaStyleNotificationHelper.MediaStyle(
                        mediaSession!!
                    ).setShowActionsInCompactView(1 /* #1: pause button*/)
                )
                .setContentTitle(PostSingleton.getInstance().post!!.title)
                .setContentText(PostSingleton.getInstance().post!!.author)
        } else {
            builder = NotificationCompat.Builder(
                this, "com.veldelix"
            )
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(bitmap).setOnlyAlertOnce(true) // so when data is updated don't make sound and alert
                .addAction(R.drawable.baseline_skip_previous_24, "Previous", action_prev)
                .addAction(R.drawable.baseline_play_circle_24, "Pause", action_pause)
                .addAction(R.drawable.baseline_skip_next_24, "Next",action_next)

                .addAction(R.drawable.baseline_close_24, "Dismiss", actionDismiss)
                // Apply the media style template
                .setStyle(
                    MediaStyleNotificationHelper.MediaStyle(
                        mediaSession!!
                    ).setShowActionsInCompactView(1 /* #1: pause button*/)
                )
                .setContentTitle(PostSingleton.getInstance().post!!.title)
                .setContentText(PostSingleton.getInstance().post!!.author)
        }

        // Reusing id 100001 replaces the previous notification instead of stacking a new one.
        startForeground(100001, builder!!.build())
    }

    /**
     * Saves the current track's fields and the starting chapter to the "audio_track" preferences.
     */
    private fun saveAudioTrackPref(post: Post) {
        val audioTrack_pref =
            applicationContext.getSharedPreferences("audio_track", MODE_PRIVATE)
        val editor = audioTrack_pref.edit()
        editor.putInt("status", status)
        editor.putInt("current_chapter", currentChapter)
        editor.putInt("post_id", post.pID)
        editor.putString("title", post.title)
        editor.putString("author_name", post.author)
        editor.putString("post_content", post.content)
        editor.putString("terms", post.terms)
        editor.putString("thumbnail_link", post.thumbnailLink)
        editor.putInt("listeners_count", post.lCount)
        editor.putFloat("post_rating", post.rating)
        editor.putInt("rating_count", post.rateCount)
        editor.putString("links", post.links)
        editor.putString("soundcloud", post.soundcloud)
        editor.putInt("number_of_chapter", post.numberofchapters)
        editor.putString("archive_link", post.archiveLink)
        editor.putString("slug_title", post.slugTitle)
        editor.putInt("isfull", post.isFull)
        // apply() writes asynchronously, so a read straight after this may still see the old
        // values.
        editor.apply()
    }

    /**
     * Builds the playlist from downloaded files in the public Downloads directory, one item per
     * chapter, and attaches a listener for chapter changes and the end of playback.
     */
    private fun onHandlerGetPlayerOffline() {
        val mediaSources = arrayOfNulls<MediaSource>(
            numberOfChapters
        )
        val externalStoragePublicDirectory =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // Chapter files are named <postID>_<chapter>.mp3
        val postID = PostSingleton.getInstance().audioTrack!!.pID
        for (i in 0 until numberOfChapters) {
            // Chapter i + 1 maps to file <postID>_<i + 1>.mp3; for example, post 42 at i = 0 gives
            // 42_1.mp3.
            val file = File(externalStoragePublicDirectory, (postID.toString() + "_" + (i + 1) + ".mp3"))
            mediaSources[i] =
                ProgressiveMediaSource.Factory(DefaultHttpDataSource.Factory())
                    .createMediaSource(MediaItem.fromUri(Uri.parse(file.absolutePath)))
        }
        // A book started while another plays replaces its chapters.
        simpleExoPlayer!!.clearMediaItems()
        for (i in 0 until numberOfChapters) {
            // Only each source's MediaItem is given to the player, which creates its own media
            // source for it; the items are appended in chapter order.
            simpleExoPlayer!!.addMediaItem(mediaSources[i]!!.mediaItem)
        }

        // Kiểm tra xem đã tải tập hiện tại hay chưa
        if (!onExistFile(currentChapter)) {
            // Không tồn tại, báo lỗi và dừng trình phát
            Toast.makeText(
                this,
                "Bạn chưa tải tập $currentChapter, nên bạn không thể phát tập này!",
                Toast.LENGTH_LONG
            ).show()
            // stopSelf only requests the stop, so the rest of this method still runs in this call.
            stopSelf()
        }
        simpleExoPlayer!!.prepare()
        // Starts at the bookmarked chapter and position; returnPasstime is 0 when a chapter was
        // chosen without a stored position.
        simpleExoPlayer!!.seekTo(currentChapter - 1, returnPasstime.toLong())
        simpleExoPlayer!!.playWhenReady = true
        simpleExoPlayer!!.addListener(object : Player.Listener {
            @Deprecated("Deprecated in Java")
            override fun onPlayerStateChanged(
                playWhenReady: Boolean,
                state: Int
            ) {
                when (state) {
                    Player.STATE_BUFFERING -> {}
                    Player.STATE_ENDED -> {
                        PostSingleton.getInstance().isPause = true
                        stopSelf()
                    }

                    Player.STATE_IDLE -> {}
                    Player.STATE_READY -> {
                        // As on the streaming path, the notification shows the pause icon when the
                        // player becomes ready.
                        onSetupNotification(true)
                        if (!durationset) {
                            duration = simpleExoPlayer!!.duration.toInt()
                            durationIntent!!.putExtra("audio_duration", duration)
                            durationset = true
                        }
                        // The position timer is recreated here only until an in-app or
                        // notification control has been used.
                        if (!localController) {
                            if (timer != null) {
                                timer!!.cancel()
                                timer!!.purge()
                            }
                            timer = Timer()
                            timer!!.schedule(object : TimerTask() {
                                override fun run() {
                                    handler.sendEmptyMessage(GET_TIME)
                                }
                            }, 0, 1000)
                        }
                        // Each READY state adds another 10-second task to bookmarkTimer; a task
                        // posts GET_TIME_MARK and saves the bookmark.
                        bookmarkTimer!!.schedule(
                            object : TimerTask() {
                                override fun run() {
                                    handler.sendEmptyMessage(GET_TIME_MARK)
                                    bookMarkAction()
                                }
                            },
                            0,
                            10000
                        )
                    }
                }
            }

            override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {}
            @Deprecated("Deprecated in Java")
            override fun onLoadingChanged(isLoading: Boolean) {}
            @Deprecated("Deprecated in Java")
            override fun onPositionDiscontinuity(reason: Int) {
                // Only automatic moves to the next item count as a chapter change here; seeks made
                // by the controls update state in their own handlers.
                if (reason == Player.DISCONTINUITY_REASON_AUTO_TRANSITION) {
                    isPause = false
                    duration = 0
                    passTime = 0
                    returnPasstime = 0
                    // The new window index is 0-based, so +1 gives the chapter now playing; for
                    // example, index 4 gives chapter 5.
                    currentChapter = simpleExoPlayer!!.currentWindowIndex + 1
                    durationset = false
                    PostSingleton.getInstance().currentChapter = currentChapter
                    PostSingleton.getInstance().isPause = isPause
                    LocalBroadcastManager.getInstance(applicationContext)
                        .sendBroadcast(Intent("status_loader"))
                    LocalBroadcastManager.getInstance(applicationContext)
                        .sendBroadcast(Intent("autoNext"))
                }
            }

            override fun onRepeatModeChanged(repeatMode: Int) {}
            override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {}
            override fun onPlayerError(error: PlaybackException) {
                super.onPlayerError(error)
                // Any playback error from a local file stops the service with no retry.
                stopSelf()
            }

            @Deprecated("Deprecated in Java")
            fun onSeekProcessed() {}
        })

    }



    /**
     * Schedules the sleep timer after the given number of minutes, replacing any pending one. When
     * it fires, it clears "timer_pref", broadcasts "STOP_SERVICE", marks playback paused and stops
     * the service.
     */
    private fun appTimer(minutes: Int) {
        if (runnableTimer != null) handlerTimer!!.removeCallbacks(
            runnableTimer!!
        )
        if (handlerTimer == null) handlerTimer = Handler(Looper.getMainLooper())
        runnableTimer = Runnable {
            val prefs_timer = getSharedPreferences("timer_pref", MODE_PRIVATE)
            val edits = prefs_timer.edit()
            edits.clear()
            edits.apply()
            LocalBroadcastManager.getInstance(applicationContext)
                .sendBroadcast(Intent("STOP_SERVICE"))
            PostSingleton.getInstance().isPause = true
            stopSelf()
        }
        // Minutes are converted to milliseconds; for example, 15 gives 900000 ms.
        handlerTimer!!.postDelayed(runnableTimer!!, (minutes * 60000).toLong())
    }

    /**
     * Restores the chapter and position from the local bookmark for this post, or stores a new
     * bookmark at the current values when none exists.
     */
    private fun checkingBookMark(post_id: Int) {
        val bookmark = repository.getBookmarkByID(post_id)
        if (bookmark.size != 0) {
            bookMark = bookmark[0]
            passTime = bookMark!!.passtime
            currentChapter = bookMark!!.chapter
            // A bookmarked chapter above the post's chapter count makes the count come from the
            // bookmark. For example, chapter 12 with 10 known chapters adopts the bookmark's
            // count.
            if (currentChapter > numberOfChapters) {
                numberOfChapters = bookMark!!.numberofchapter
            }
            returnPasstime = passTime
        } else {
            // The new row uses the current chapter and passTime, so it starts at chapter 1 unless
            // they were changed before this call. The former book's cached bookmark is dropped,
            // so bookMarkAction finds this row.
            bookMark = null
            repository.insertBookmark(
                Bookmark(
                    post_id, currentChapter, numberOfChapters, passTime, isFull
                )
            )
        }
    }

    /**
     * Called every 10 s from bookmarkTimer's thread to save the current chapter and position into
     * the local bookmark.
     */
    fun bookMarkAction() {
        if (bookMark == null) {
            val bookmark = repository.getBookmarkByID(postID)
            if (bookmark.size != 0) {
                bookMark = bookmark[0]
                bookMark!!.chapter = currentChapter
                bookMark!!.passtime = passTime
                repository.updateBookmark(bookMark!!)
            } else {
                // After an insert, bookMark stays null, so the next tick finds the inserted row
                // and caches it from then on.
                repository.insertBookmark(
                    Bookmark(
                        postID, currentChapter, numberOfChapters, passTime, isFull
                    )
                )
            }
        } else {
            bookMark!!.chapter = currentChapter
            bookMark!!.passtime = passTime
            repository.updateBookmark(bookMark!!)
        }
    }

    /**
     * Tears down in this order: session and timers, a remote bookmark update, a stop broadcast,
     * receivers, audio focus, the player and Wi-Fi lock, then the sleep-timer prefs.
     */
    override fun onDestroy() {
        mediaSession?.release()
        timer?.cancel()
        bookmarkTimer?.cancel()
        runnableTimer?.let { handlerTimer?.removeCallbacks(it) }

        // The remote update is attempted only when online and signed in; otherwise only the local
        // bookmark remains.
        if (isInternetAvailable(applicationContext)) {
            val preferences = getSharedPreferences("user_infor", MODE_PRIVATE)
            if (preferences.getBoolean("signed", false)) {
                // The server user key is the stored id when it is non-empty, and the email
                // otherwise.
                val userID =
                    if (preferences.getString("id", "") != "") preferences.getString(
                        "id",
                        ""
                    )!! else
                        preferences.getString(
                            "email",
                            ""
                        )!!
                updateBookMark(
                    userID, postID, currentChapter, passTime
                )
            }
        }

        // Sent before the receivers are unregistered, so in-app listeners learn the player is
        // gone.
        LocalBroadcastManager.getInstance(applicationContext)
            .sendBroadcast(Intent("stop_player_service"))
        LocalBroadcastManager.getInstance(applicationContext).unregisterReceiver(localReceiver)
        unregisterReceiver(receiver)
        audioManager?.abandonAudioFocus(this)
        simpleExoPlayer?.release()
        wifiLock?.release()

        // Clears any saved sleep-timer state so a later session does not show an expired timer.
        val prefs_timer =
            getSharedPreferences("timer_pref", MODE_PRIVATE)
        val edits = prefs_timer.edit()
        edits.clear()
        edits.apply()
        super.onDestroy()
    }


    /**
     * Every controller receives the same session, including null if the session was never built.
     */
    override fun onGetSession(controllerInfo: ControllerInfo): MediaSession? {
        return mediaSession
    }


    /**
     * Builds the streaming playlist for all chapters from the current config, prepares it at the
     * resume point and attaches a listener that flips the source on the first error.
     */
    private fun onPlayerArchiveLink(link: String?) {
        LocalBroadcastManager.getInstance(applicationContext)
            .sendBroadcast(Intent("status_loader"))
        val mediaSources =
            arrayOfNulls<MediaSource>(numberOfChapters)
        for (i in 0 until numberOfChapters) {
            // With config 2, URLs come only from the archive link; a single-chapter post uses
            // <link>/<slugTitle>.mp3, and otherwise chapter n uses <link>/<n>.mp3.
            if (config == 2) {
                if (numberOfChapters == 1) {
                    val fullTrac = "$link/$slugTitle.mp3"
                    mediaSources[i] =
                        ProgressiveMediaSource.Factory(DefaultHttpDataSource.Factory())
                            .createMediaSource(
                                MediaItem.fromUri(
                                    Uri.parse(
                                        fullTrac
                                    )
                                )
                            )
                } else {
                    // For example, link L with 3 chapters gives L/1.mp3, L/2.mp3 and L/3.mp3.
                    val audio_url = "$link/" + (i + 1) + ".mp3"
                    mediaSources[i] =
                        ProgressiveMediaSource.Factory(DefaultHttpDataSource.Factory())
                            .createMediaSource(
                                MediaItem.fromUri(
                                    Uri.parse(
                                        audio_url
                                    )
                                )
                            )
                }
            } else {
                // A chapter uses its SoundCloud id only if an id exists at its index and the first
                // id is non-empty; otherwise it falls back to the archive-link URLs.
                if (soundCloud.isNotEmpty() && soundCloud.size > i && soundCloud[0] != "") {
                    val audioUrl = "https://feeds.soundcloud.com/stream/" + soundCloud[i]
                    mediaSources[i] =
                        ProgressiveMediaSource.Factory(DefaultHttpDataSource.Factory())
                            .createMediaSource(MediaItem.fromUri(Uri.parse(audioUrl)))
                } else {
                    if (numberOfChapters == 1) {
                        val fullTrac = "$link/$slugTitle.mp3"
                        mediaSources[i] =
                            ProgressiveMediaSource.Factory(DefaultHttpDataSource.Factory())
                                .createMediaSource(
                                    MediaItem.fromUri(
                                        Uri.parse(
                                            fullTrac
                                        )
                                    )
                                )
                    } else {
                        val audio_url = "$link/" + (i + 1) + ".mp3"
                        mediaSources[i] =
                            ProgressiveMediaSource.Factory(DefaultHttpDataSource.Factory())
                                .createMediaSource(
                                    MediaItem.fromUri(
                                        Uri.parse(
                                            audio_url
                                        )
                                    )
                                )
                    }
                }
            }
        }
        // A rebuild replaces the listener that the build before it added, first, so that the
        // replaced playlist does not end the service, then the playlist in one step: chapter
        // i + 1 at position i, starting at the 0-based index of the resume chapter at
        // returnPasstime ms, so a "config" rebuild continues where it left off. One step also
        // leaves the media session no intermediate playlist when this runs from onPlayerError.
        archiveListener?.let { simpleExoPlayer!!.removeListener(it) }
        simpleExoPlayer!!.setMediaItems(
            mediaSources.map { it!!.mediaItem }, currentChapter - 1, returnPasstime.toLong()
        )
        simpleExoPlayer!!.prepare()
        simpleExoPlayer!!.playWhenReady = true

        archiveListener = object : Player.Listener {
            @Deprecated("Deprecated in Java")
            override fun onPlayerStateChanged(
                playWhenReady: Boolean,
                state: Int
            ) {
                when (state) {
                    Player.STATE_BUFFERING -> {}
                    Player.STATE_ENDED -> {
                        PostSingleton.getInstance().isPause = true
                        // Only a full track (isFull == 1) that plays to the end marks the book
                        // complete for the remote bookmark.
                        if (isFull == 1) isEnd = true
                        stopSelf()
                    }

                    Player.STATE_IDLE -> {}
                    Player.STATE_READY -> {
                        // The streaming path passes true here, so its notification shows the pause
                        // icon when the player becomes ready.
                        onSetupNotification(true)
                        if (!durationset) {
                            duration = simpleExoPlayer!!.duration.toInt()
                            durationIntent!!.putExtra("audio_duration", duration)
                            durationset = true
                        }
                        if (!localController) {
                            if (timer != null) {
                                timer!!.cancel()
                                timer!!.purge()
                            }
                            timer = Timer()
                            timer!!.schedule(object : TimerTask() {
                                override fun run() {
                                    handler.sendEmptyMessage(GET_TIME)
                                }
                            }, 0, 1000)
                        }
                        bookmarkTimer!!.schedule(
                            object : TimerTask() {
                                override fun run() {
                                    handler.sendEmptyMessage(GET_TIME_MARK)
                                    bookMarkAction()
                                }
                            },
                            0,
                            10000
                        )
                    }
                }
            }

            override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {}
            @Deprecated("Deprecated in Java")
            override fun onLoadingChanged(isLoading: Boolean) {}
            @Deprecated("Deprecated in Java")
            override fun onPositionDiscontinuity(reason: Int) {
                if (reason == Player.DISCONTINUITY_REASON_AUTO_TRANSITION) {
                    isPause = false
                    duration = 0
                    passTime = 0
                    returnPasstime = 0
                    // The new item index is 0-based, so +1 gives the chapter now playing.
                    currentChapter = simpleExoPlayer!!.currentMediaItemIndex + 1
                    durationset = false
                    PostSingleton.getInstance().currentChapter = currentChapter
                    PostSingleton.getInstance().isPause = isPause
                    LocalBroadcastManager.getInstance(applicationContext)
                        .sendBroadcast(Intent("status_loader"))
                    LocalBroadcastManager.getInstance(applicationContext)
                        .sendBroadcast(Intent("autoNext"))
                }
            }

            override fun onRepeatModeChanged(repeatMode: Int) {}
            override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {}
            override fun onPlayerError(error: PlaybackException) {
                // The first error flips config between 1 and 2 and sets autoConfig; a second error
                // shows a long toast, broadcasts "STOP_SERVICE" and stops the service.
                if (autoConfig) {
                    LocalBroadcastManager.getInstance(applicationContext)
                        .sendBroadcast(Intent("STOP_SERVICE"))
                    Toast.makeText(
                        applicationContext,
                        "Mạng kém,vui lòng kiểm tra lại kết nối!",
                        Toast.LENGTH_LONG
                    ).show()
                    stopSelf()
                    return
                } else {
                    autoConfig = true
                    config = if (config == 1) 2 else 1
                }
                // After the first error, the loader is shown and the playlist is rebuilt with the
                // current config and the same link.
                LocalBroadcastManager.getInstance(applicationContext)
                    .sendBroadcast(Intent("status_loader"))
                onPlayerArchiveLink(link)
            }

            @Deprecated("Deprecated in Java")
            fun onSeekProcessed() {}
        }
        simpleExoPlayer!!.addListener(archiveListener!!)
    }

    /**
     * Sends the user, post, chapter, chapter count, position and completion flag to the server
     * through Volley. The host comes from the "domain" preference.
     */
    private fun updateBookMark(userID: String, postID: Int, atChapter: Int, passTime: Int) {
        val listener = Response.Listener { response: String -> }
        // The flag is "1" only after a full track played to the end while streaming.
        val complete: String =
            if (isEnd) "1" else "0"
        val request = UpdateBookMarkRequest(
            "https://" + applicationContext.getSharedPreferences(
                "user_infor",
                MODE_PRIVATE
            ).getString(
                "domain",
                "audio-server.example"
            ) + "/vietnamese/android/bachtruyen_v4/update_bookmark_request.php",
            userID,
            postID.toString(),
            atChapter.toString(),
            numberOfChapters.toString(),
            passTime.toString(),
            complete,
            "0",
            listener
        ) { error: VolleyError ->
            Log.d("TAG", "ERROR")
        }

        // The response is ignored and errors are only logged.
        val queue = RequestQueueSingleton.getInstance(applicationContext)
        queue.add(request)
    }

    /**
     * Tells whether the downloaded file for the 1-based chapter exists; onHandlerGetPlayerOffline
     * calls it before playing the current chapter.
     */
    private fun onExistFile(chapter: Int): Boolean {
        val externalStoragePublicDirectory =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // Chapter files are named <postID>_<chapter>.mp3
        val file = File(externalStoragePublicDirectory, (postID.toString() + "_" + chapter + ".mp3"))
        return file.exists()
    }

    /**
     * NEXT_PLAY, GET_TIME and GET_TIME_MARK are the handler's message codes. turnoffTime is the
     * active sleep-timer length in minutes, 0 when none is set.
     */
    companion object {
        private val NEXT_PLAY = 1
        private val GET_TIME = 2
        private val GET_TIME_MARK = 3

        // Turn off time
        var turnoffTime = 0
    }
}
