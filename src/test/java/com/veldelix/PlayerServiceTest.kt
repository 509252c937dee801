/*
 * Robolectric tests of the audio service behind the player screen. Each test reaches the player
 * through PlayerHost as a user would, then reads the service's ExoPlayer through its media session
 * to check the playlist, the current item and the play state. Several tests break the archive link
 * or one SoundCloud id in the held post through PlayerHost's before hook, so that a load error
 * forces the switch between the two servers. ServiceHost.stopAll runs after each test, so one
 * test's service does not reach the next.
 */
package com.veldelix

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.view.View
import android.widget.GridView
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import com.veldelix.PlayerHost.FIVE_CHAPTERS_SOUNDCLOUD
import com.veldelix.PlayerHost.ONE_CHAPTER
import com.veldelix.PlayerHost.TEN_CHAPTERS
import com.veldelix.PlayerHost.image
import com.veldelix.PlayerHost.player
import com.veldelix.PlayerHost.playing
import com.veldelix.PlayerHost.running
import com.veldelix.database.bookmark.BookmarkRepository
import com.veldelix.utils.PostSingleton
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayerServiceTest {
    /**
     * Points the held post's archive link at a missing path, so loading from the archive fails. It
     * is passed as the before hook, so it takes effect before play is tapped.
     */
    private val missingArchive = { PostSingleton.instance.post!!.archiveLink = "https://api.example/vietnamese/audio/missing" }

    @After
    fun end() = ServiceHost.stopAll()

    /** Saves Server 1 (SoundCloud where a post has it) as the user's choice. */
    private fun serverOne() = Phone.app.getSharedPreferences("user_infor", Context.MODE_PRIVATE).edit().putInt("config", 1).commit()

    /** The URLs of the player's playlist, in order. */
    private fun playlist() = (0 until player.mediaItemCount).map { player.getMediaItemAt(it).localConfiguration!!.uri.toString() }

    @Test
    fun streamsEveryChapterOfThePostAndTheSeekBarFollows() {
        val screen = PlayerHost.openPlayer(TEN_CHAPTERS)
        val seekBar = screen.findViewById<SeekBar>(R.id.track_seekbar)
        // Waiting for the seek bar to move means the first chapter is loaded, so the player's
        // duration is known when it is compared with seekBar.max.
        Phone.waitUntil("the seek bar to follow playback") { seekBar.progress > 0 }
        // Post 106 has ten chapters, so the playlist holds one archive URL per chapter, numbered 1
        // to 10 in order.
        assertEquals((1..10).map { "https://api.example/vietnamese/audio/106/$it.mp3" }, playlist())
        assertEquals(0, player.currentMediaItemIndex)
        assertEquals(player.duration.toInt(), seekBar.max)
        // The stub chapters last 3 s, so the end label reads 00:03 as minutes and seconds.
        assertEquals("00:03", screen.findViewById<TextView>(R.id.time_end).text.toString())
    }

    @Test
    fun aLoadErrorSwitchesTheSourceOnce() {
        // playing() returns only once the seek bar moves, so the switch away from the broken
        // archive has already happened and played.
        playing(FIVE_CHAPTERS_SOUNDCLOUD, missingArchive)
        assertEquals("https://feeds.soundcloud.com/stream/11001", player.currentMediaItem!!.localConfiguration!!.uri.toString())
    }

    @Test
    fun aServerChosenByTheUserFallsBackOnceOnALoadError() {
        // The saved choice is Server 1 and the archive is broken, so only a manual switch to
        // Server 2 reaches the bad links.
        val screen = playing(FIVE_CHAPTERS_SOUNDCLOUD) {
            missingArchive()
            serverOne()
        }
        // Choosing Server 2 loads the broken archive; the load error must fall back to SoundCloud
        // rather than stop.
        Phone.tap(screen.findViewById(R.id.server2_radiobutton))
        Phone.waitUntil("the fallback to SoundCloud") { player.isPlaying && player.currentPosition > 0 }
        // After the fallback, the whole playlist is the five SoundCloud streams, ids 11001 to
        // 11005 in chapter order.
        assertEquals((1..5).map { "https://feeds.soundcloud.com/stream/1100$it" }, playlist())
    }

    @Test
    fun aLoadErrorInALaterChapterPlaysOnFromTheOtherServerThere() {
        val screen = playing(FIVE_CHAPTERS_SOUNDCLOUD) {
            // Only chapter 2's SoundCloud id is broken, so with Server 1 saved, chapter 1 plays
            // and the error comes on the skip to chapter 2.
            PostSingleton.instance.post!!.soundcloud = "11001,missing,11003,11004,11005"
            serverOne()
        }
        Phone.tap(screen.findViewById(R.id.icon_next))
        Phone.waitUntil("chapter 2 from the archive") { player.currentMediaItemIndex == 1 && player.currentPosition > 0 }
        // The fallback replaces the whole playlist with archive URLs, not just the failing
        // chapter.
        assertEquals((1..5).map { "https://api.example/vietnamese/audio/110/$it.mp3" }, playlist())
        // Playback then carries on past chapter 2. currentChapter counts from 1, so 3 is the item
        // at index 2.
        Phone.waitUntil("chapter 3 to be heard") { PostSingleton.instance.currentChapter == 3 }
    }

    @Test
    fun aBookPlayedToItsEndLeavesThePlayerScreenStopped() {
        // Post 108 has a single chapter, so when it ends the service stops, and the screen must
        // show the play icon with its loader hidden.
        val screen = playing(ONE_CHAPTER)
        Phone.waitUntil("the end of the book") { !running(R.string.player_server) }
        assertEquals(R.drawable.ic_media_play, image(screen.findViewById(R.id.icon_player)))
        assertEquals(View.GONE, screen.findViewById<View>(R.id.loader_player).visibility)
    }

    @Test
    fun aSecondLoadErrorStopsThePlayer() {
        // Post 106 lists no SoundCloud source, so with its archive broken the fallback fails too,
        // and the second error stops the service.
        val screen = PlayerHost.openPlayer(TEN_CHAPTERS, missingArchive)
        Phone.waitUntil("the player to stop") { !running(R.string.player_server) }
        assertEquals(R.drawable.ic_media_play, image(screen.findViewById(R.id.icon_player)))
    }

    @Test
    fun theNotificationShowsThePostAndItsButtonsControlThePlayer() {
        val screen = playing(TEN_CHAPTERS)
        val manager = screen.getSystemService(NotificationManager::class.java)
        val notification = shadowOf(manager).getNotification(100001)
        assertEquals(screen.findViewById<TextView>(R.id.post_title).text.toString(),
            notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        // The actions come in this order, so indices 0 to 3 below mean Previous, Pause, Next and
        // Dismiss.
        assertEquals(listOf("Previous", "Pause", "Next", "Dismiss"), notification.actions.map { it.title.toString() })
        notification.actions[1].actionIntent.send()
        Phone.idle(100)
        assertFalse(player.playWhenReady)
        assertEquals(R.drawable.ic_media_play, image(screen.findViewById(R.id.icon_player)))
        // The second action is read again from the notification as posted after the pause, then
        // sent to resume play.
        shadowOf(manager).getNotification(100001).actions[1].actionIntent.send()
        Phone.idle(100)
        assertTrue(player.playWhenReady)
        assertEquals(R.drawable.ic_media_pause, image(screen.findViewById(R.id.icon_player)))
        // Next and Previous still come from the notification captured first: index 0 goes to 1 and
        // back to 0.
        notification.actions[2].actionIntent.send()
        Phone.idle(100)
        assertEquals(1, player.currentMediaItemIndex)
        notification.actions[0].actionIntent.send()
        Phone.idle(100)
        assertEquals(0, player.currentMediaItemIndex)
        // Dismiss stops the service altogether.
        notification.actions[3].actionIntent.send()
        Phone.idle(100)
        assertFalse(running(R.string.player_server))
    }

    @Test
    fun playResumesWhereTheUserLeftOffAndTheBookmarkReachesTheBackend() {
        val info = PlayerHost.openPost(TEN_CHAPTERS)
        // The user signs in before play, so the bookmark has a user id to be sent under.
        val user = PlayerHost.signIn(info)
        val screen = PlayerHost.play(info)
        Phone.tap(screen.findViewById(R.id.chapters))
        val grid = screen.findViewById<GridView>(R.id.gridview)
        // Picking cell 2 plays chapter 3, and the local bookmark for post 106 records chapter 3,
        // since chapters count from 1.
        grid.performItemClick(grid.getChildAt(2), 2, 2)
        Phone.waitUntil("chapter 3 bookmarked") { BookmarkRepository(info).getBookmarkByID(106).singleOrNull()?.chapter == 3 }
        // Leaving the player and pressing play again on the details screen must resume at the
        // bookmarked chapter, index 2.
        Phone.tap(screen.findViewById<ImageView>(R.id.back_press))
        PlayerHost.play(info)
        assertEquals(2, player.currentMediaItemIndex)
        assertEquals(3, PostSingleton.instance.currentChapter)
        Phone.waitUntil("the backend to have the bookmark") {
            // The backend returns the user's saved data, where the bookmark appears with postID
            // and atChapter as quoted strings.
            PlayerHost.backend("insert_user_request", "id" to user).contains("\"postID\":\"106\",\"atChapter\":\"3\"")
        }
    }
}
