/*
 * Robolectric tests of the player screen's controls. Each test opens post 106, 107 or 108 from the
 * home tab through PlayerHost, taps a control as a user would, and checks both the service's
 * ExoPlayer, read through PlayerHost.player, and what the screen shows. Other tests cover the
 * sleep timer, the server choice, favorites, Facebook sharing, reviews, comments and the play
 * history, and several of them check the stub backend's answers directly. ServiceHost.stopAll runs
 * after each test, so the player service does not carry into the next one.
 */
package com.veldelix

import android.content.Context
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.veldelix.PlayerHost.ONE_CHAPTER
import com.veldelix.PlayerHost.ONE_CHAPTER_SOUNDCLOUD
import com.veldelix.PlayerHost.TEN_CHAPTERS
import com.veldelix.PlayerHost.button
import com.veldelix.PlayerHost.image
import com.veldelix.PlayerHost.player
import com.veldelix.PlayerHost.playing
import com.veldelix.PlayerHost.running
import com.facebook.FacebookActivity
import com.veldelix.utils.PostSingleton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.json.JSONArray
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    @After
    fun end() = ServiceHost.stopAll()

    @Test
    fun playPausePausesAndResumesThePlayer() {
        val screen = playing(TEN_CHAPTERS)
        val button = screen.findViewById<ImageView>(R.id.icon_player)
        // Both asserts follow the tap with no wait, so the pause and the icon change must take
        // effect within the tap's handling.
        Phone.tap(button)
        assertFalse(player.playWhenReady)
        assertEquals(R.drawable.ic_media_play, image(button))
        Phone.tap(button)
        assertTrue(player.playWhenReady)
        assertEquals(R.drawable.ic_media_pause, image(button))
    }

    @Test
    fun theDetailsControllerBarDrivesThePlayerAndReopensItPaused() {
        val info = PlayerHost.openPost(TEN_CHAPTERS)
        val first = PlayerHost.play(info)
        // Playback must be running before the details screen's controller bar is used.
        Phone.waitUntil("playback") { player.isPlaying }
        // Previous on the first chapter keeps index 0 and chapter 1.
        Phone.tap(info.findViewById(R.id.prev_controller_button))
        assertEquals(0, player.currentMediaItemIndex)
        assertEquals(1, PostSingleton.instance.currentChapter)
        // The player is paused and then left, so the details screen still holds a loaded but
        // paused player.
        Phone.tap(first.findViewById(R.id.icon_player))
        Phone.tap(first.findViewById(R.id.back_press))
        // The bar's title layout's parent is the tap target that reopens the player screen, which
        // must then show the play icon, since playback is paused.
        Phone.tap(info.findViewById<View>(R.id.title_controller_layout).parent as View)
        val button = Phone.next<PlayerActivity>(info).findViewById<ImageView>(R.id.icon_player)
        assertEquals(R.drawable.ic_media_play, image(button))
        Phone.tap(button)
        assertTrue(player.playWhenReady)
        assertEquals(R.drawable.ic_media_pause, image(button))
    }

    @Test
    fun nextAndPreviousChangeTheChapter() {
        val screen = playing(TEN_CHAPTERS)
        // In each check, index i pairs with currentChapter i + 1: first 1 and 2, then 0 and 1.
        Phone.tap(screen.findViewById(R.id.icon_next))
        assertEquals(1, player.currentMediaItemIndex)
        assertEquals(2, PostSingleton.instance.currentChapter)
        Phone.tap(screen.findViewById(R.id.icon_prev))
        assertEquals(0, player.currentMediaItemIndex)
        assertEquals(1, PostSingleton.instance.currentChapter)
    }

    @Test
    fun aChapterChosenInTheGridPlays() {
        val screen = playing(TEN_CHAPTERS)
        Phone.tap(screen.findViewById(R.id.chapters))
        val grid = screen.findViewById<GridView>(R.id.gridview)
        // Position 4 picks the fifth cell, so chapter 5 plays at index 4.
        grid.performItemClick(grid.getChildAt(4), 4, 4)
        Phone.idle(100)
        assertEquals(4, player.currentMediaItemIndex)
        assertEquals(5, PostSingleton.instance.currentChapter)
        Phone.waitUntil("chapter 5 to play") { player.isPlaying && player.currentPosition > 0 }
    }

    @Test
    fun draggingTheSeekBarSeeksThePlayer() {
        val screen = playing(TEN_CHAPTERS)
        val seekBar = screen.findViewById<SeekBar>(R.id.track_seekbar)
        // The seek bar's max matches the chapter's duration in ms, so the target is two thirds of
        // it; for example, a 3000 ms chapter gives 2000.
        val target = seekBar.max * 2 / 3
        // Playback must still be well short of the target, so reaching it afterwards can only come
        // from the seek.
        assertTrue(player.currentPosition < target - 500)
        // x is two thirds of the way across the track between the paddings, where a touch sets the
        // progress to about two thirds of max.
        val x = seekBar.paddingLeft + (seekBar.width - seekBar.paddingLeft - seekBar.paddingRight) * 2f / 3
        // A down and an up at the same x make a tap on the track; the release is what seeks the
        // player.
        seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 1f, 0))
        seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 1f, 0))
        Phone.idle(100)
        assertEquals(0, player.currentMediaItemIndex)
        // The 50 ms slack allows for rounding between pixels and progress.
        assertTrue(player.currentPosition >= target - 50)
    }

    @Test
    fun skipButtonsJumpTwentySecondsWithinTheChapter() {
        // Chapters last 3 s: back 20 s lands at its start, forward 20 s at its end.
        val screen = playing(TEN_CHAPTERS)
        // From past one second, a jump back of 20 s would fall below 0, so it must clamp to the
        // start, under 500 ms.
        Phone.waitUntil("a second of chapter 1") { player.currentPosition > 1000 }
        Phone.tap(screen.findViewById(R.id.redo_prev))
        assertTrue(player.currentPosition < 500)
        Phone.tap(screen.findViewById(R.id.redo_next))
        // Forward 20 s from near the start of a 3 s chapter passes its end, so the player is
        // either at the chapter's end or already at index 1.
        assertTrue(player.currentMediaItemIndex == 1 || player.currentPosition >= player.duration - 100)
    }

    @Test
    fun speedPresetsAndStepsSetThePlayersSpeed() {
        val screen = playing(TEN_CHAPTERS)
        val speed = screen.findViewById<TextView>(R.id.text_speed)
        // Tapping the speed label shows the presets, speed_1_5 among them.
        Phone.tap(speed)
        Phone.tap(screen.findViewById(R.id.speed_1_5))
        assertEquals(1.5f, player.playbackParameters.speed)
        assertEquals("1.5x", speed.text.toString())
        // Each speed_up step adds 0.05, so 1.5 becomes 1.55.
        Phone.tap(button(screen, screen.getString(R.string.speed_up)))
        assertEquals(1.55f, player.playbackParameters.speed, 0.001f)
        // Thirty steps of 0.05 down from 1.55 would reach 0.05, so ending at 0.20 shows that the
        // speed stops at 0.20.
        repeat(30) { button(screen, screen.getString(R.string.speed_down)).performClick() }
        Phone.idle(100)
        assertEquals(0.20f, player.playbackParameters.speed, 0.001f)
    }

    @Test
    fun theSleepTimerStopsThePlayerWhenItFires() {
        val screen = playing(TEN_CHAPTERS)
        Phone.tap(screen.findViewById(R.id.icon_player)) // paused, so the book cannot end by itself meanwhile
        val timer = screen.findViewById<ImageView>(R.id.timer)
        Phone.tap(timer)
        val dialog = ShadowDialog.getLatestDialog()
        // The thirty-minute choice and the typed 30 are both given before submitting.
        Phone.tap(dialog.findViewById(R.id.thirty))
        dialog.findViewById<EditText>(R.id.edit_timer).setText("30")
        Phone.tap(dialog.findViewById(R.id.submit_timer))
        // A set timer turns the timer icon blue.
        assertEquals(R.drawable.ic_timer_blue_24dp, image(timer))
        Phone.tap(timer)
        // Reopening the dialog shows the set time as 30'.
        assertEquals("30'", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.timer_set).text.toString())
        // Moving the main looper's clock 29 minutes ahead, one short of the timer, must leave the
        // service running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(29))
        Phone.idle(100)
        assertTrue(running(R.string.player_server))
        // The thirtieth minute fires the timer: the service stops, the icon turns gray again, and
        // timer_set is removed from timer_pref.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        Phone.idle(100)
        assertFalse(running(R.string.player_server))
        assertEquals(R.drawable.ic_timer_gray_24dp, image(timer))
        assertFalse(screen.getSharedPreferences("timer_pref", Context.MODE_PRIVATE).contains("timer_set"))
    }

    @Test
    fun serverOneStreamsFromSoundCloudAndServerTwoFromTheArchive() {
        val screen = playing(ONE_CHAPTER_SOUNDCLOUD)
        // Before any server is chosen, post 107's item is its archive file.
        assertEquals("https://api.example/vietnamese/audio/107/bi-mat-luu-ly.mp3", player.currentMediaItem!!.localConfiguration!!.uri.toString())
        Phone.tap(screen.findViewById(R.id.server1_radiobutton))
        // Server 1 is saved as config 1 in user_infor, and the current item switches to the
        // SoundCloud stream before any wait.
        assertEquals(1, screen.getSharedPreferences("user_infor", Context.MODE_PRIVATE).getInt("config", 0))
        assertEquals("https://feeds.soundcloud.com/stream/10701", player.currentMediaItem!!.localConfiguration!!.uri.toString())
        Phone.waitUntil("playback from SoundCloud") { player.isPlaying && player.currentPosition > 0 }
    }

    @Test
    fun favoriteAddsThePostToTheFavorites() {
        val screen = PlayerHost.openPlayer(TEN_CHAPTERS)
        val favorite = screen.findViewById<ImageView>(R.id.favorite)
        Phone.tap(favorite)
        assertEquals(R.drawable.ic_favorite_selected_24dp, image(favorite))
        // The title comes from the player screen, so the saved list is checked for the post that
        // is actually shown.
        savedListShows(1, screen.findViewById<TextView>(R.id.post_title).text.toString())
    }

    @Test
    fun shareOffersThePostToFacebook() {
        val screen = PlayerHost.openPlayer(TEN_CHAPTERS)
        Phone.tap(screen.findViewById(R.id.shared_facebook))
        // The share opens FacebookActivity for a result; its request code is kept to deliver the
        // result below.
        val started = shadowOf(screen).nextStartedActivityForResult
        val share = started.intent
        assertEquals(FacebookActivity::class.java.name, share.component!!.className)
        // The share content sits in the params bundle inside METHOD_ARGS, where the Facebook SDK
        // places it.
        val params = share.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS")!!.getBundle("params")!!
        val post = PostSingleton.instance.audioTrack!!
        // The quote is the playing track's title, author and content, one per line.
        assertEquals("${post.title}\n${post.author}\n${post.content}", params.getString("quote"))
        assertEquals("#TruyenAudio", params.getString("hashtag"))
        // The screen recreated while Facebook is up gets the result.
        shadowOf(Phone.start<PlayerActivity>(screen.intent)).callOnActivityResult(started.requestCode, 0, null)
    }

    @Test
    fun aReviewNeedsSignInAndThenReachesTheBackend() {
        val screen = PlayerHost.openPlayer(TEN_CHAPTERS)
        Phone.tap(screen.findViewById(R.id.review_button))
        // Submitting the review while signed out opens LoginFaceBookActivity instead of sending
        // it.
        Phone.tap(ShadowDialog.getLatestDialog().findViewById(R.id.review))
        assertEquals(LoginFaceBookActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        // The count is read before signing in, so a later rise can only come from this review.
        val count = ratingCount(106)
        PlayerHost.signIn(screen)
        Phone.tap(screen.findViewById(R.id.review_button))
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<RatingBar>(R.id.rating).rating = 4f
        dialog.findViewById<EditText>(R.id.review_edit_text).setText("Giọng đọc ấm")
        Phone.tap(dialog.findViewById(R.id.review))
        Phone.waitUntil("the review to reach the backend") { ratingCount(106) > count }
    }

    /**
     * Fetches get_home_posts from the stub backend and returns rating_count of the one post whose
     * ID string matches; single throws if none or more than one matches.
     */
    private fun ratingCount(post: Int): Int {
        val posts = JSONArray(PlayerHost.backend("get_home_posts"))
        return (0 until posts.length()).map { posts.getJSONObject(it) }.single { it.getString("ID") == "$post" }.getInt("rating_count")
    }

    @Test
    fun theCommentsOfThePostAreShown() {
        Phone.online()
        // nanoTime makes the comment unique, so comments stored by earlier runs cannot satisfy the
        // wait.
        val comment = "Giọng đọc hay quá " + System.nanoTime()
        // The comment is posted straight to the backend, as another client would, before the
        // player opens.
        PlayerHost.backend("insert_comment_request", "post_id" to "108", "comment" to comment, "user_name" to "Lan", "user_id" to "u-lan")
        val screen = PlayerHost.openPlayer(ONE_CHAPTER)
        Phone.tap(screen.findViewById(R.id.comments))
        val list = screen.findViewById<RecyclerView>(R.id.comment_recyclerview)
        Phone.waitUntil("the comments") { PlayerHost.find(list, comment) != null }
        // The comments button shows a count of one or more in parentheses before its label.
        assertTrue(screen.findViewById<Button>(R.id.comments).text.matches(Regex("\\([1-9][0-9]*\\) Bình Luận")))
    }

    @Test
    fun aSignedInUserPostsAComment() {
        val screen = PlayerHost.openPlayer(ONE_CHAPTER)
        val edit = screen.findViewById<EditText>(R.id.comment_edit)
        val comment = "Nghe rất cuốn " + System.nanoTime()
        Phone.tap(screen.findViewById(R.id.comments))
        edit.setText(comment)
        Phone.tap(screen.findViewById(R.id.icon_send))
        // Sending while signed out opens sign-in and leaves the typed comment in the field for the
        // second send.
        assertEquals(LoginFaceBookActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        PlayerHost.signIn(screen)
        Phone.tap(screen.findViewById(R.id.icon_send))
        // A sent comment clears the input field.
        assertEquals("", edit.text.toString())
        val list = screen.findViewById<RecyclerView>(R.id.comment_recyclerview)
        // Scrolling to the top on each check brings the newest comment into the laid-out rows
        // where find can see it.
        Phone.waitUntil("the comment on top of the list") { list.scrollToPosition(0); PlayerHost.find(list, comment) != null }
        // The first page, index 0, of post 108's comments on the backend must include the new
        // comment.
        assertTrue(PlayerHost.backend("get_comment_requests", "post_id" to "108", "index" to "0").contains(comment))
    }

    @Test
    fun playingAPostRecordsItInTheHistory() {
        val screen = PlayerHost.openPlayer(TEN_CHAPTERS)
        // The history is read from the same saved-list helper as favorites, here with 2.
        savedListShows(2, screen.findViewById<TextView>(R.id.post_title).text.toString())
    }
}
