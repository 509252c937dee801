package com.veldelix

import android.widget.SeekBar
import android.widget.TextView
import com.veldelix.PlayerHost.TEN_CHAPTERS
import com.veldelix.PlayerHost.player
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayerServiceTest {
    @After
    fun end() = ServiceHost.stopAll()

    @Test
    fun streamsEveryChapterOfThePostAndTheSeekBarFollows() {
        val screen = PlayerHost.openPlayer(TEN_CHAPTERS)
        val seekBar = screen.findViewById<SeekBar>(R.id.track_seekbar)
        Phone.waitUntil("the seek bar to follow playback") { seekBar.progress > 0 }
        assertEquals((1..10).map { "https://api.example/vietnamese/audio/106/$it.mp3" },
            (0 until player.mediaItemCount).map { player.getMediaItemAt(it).localConfiguration!!.uri.toString() })
        assertEquals(0, player.currentMediaItemIndex)
        assertEquals(player.duration.toInt(), seekBar.max)
        assertEquals("00:03", screen.findViewById<TextView>(R.id.time_end).text.toString())
    }
}
