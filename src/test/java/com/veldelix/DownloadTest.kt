/*
 * Exercises the player's download form. It covers downloading all chapters, one chapter or a
 * range, stopping a running download, opening a book again from the saved list, and playing
 * downloaded chapters offline. Each test opens THREE_CHAPTERS in the player through PlayerHost and
 * fills the dialog shown after a tap on the download icon. It then waits until the download
 * service has stopped and the Downloads folder holds exactly the expected 109_ files. Storage
 * permission is granted before each test, and ServiceHost.stopAll runs after each one.
 */
package com.veldelix

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.os.Environment
import android.widget.EditText
import android.widget.GridView
import android.widget.TextView
import com.veldelix.PlayerHost.THREE_CHAPTERS
import com.veldelix.PlayerHost.player
import com.veldelix.PlayerHost.playing
import com.veldelix.PlayerHost.running
import com.veldelix.utils.PostSingleton
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    private val downloads get() = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
    /**
     * Only names starting with "109_" count. They are sorted so lists compare in chapter order,
     * and a folder that cannot be listed gives an empty list.
     */
    private fun files() = downloads.list().orEmpty().filter { it.startsWith("109_") }.sorted()

    @Before
    fun storagePermission() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)

    @After
    fun end() = ServiceHost.stopAll()

    /** Opens the download form on the player and hands it over to [fill]. */
    private fun download(screen: PlayerActivity, fill: (Dialog) -> Unit) {
        Phone.tap(screen.findViewById(R.id.icon_download))
        fill(ShadowDialog.getLatestDialog())
        // The short idle lets the submit handling and any toast run before the test checks the
        // result.
        Phone.idle(100)
    }

    /**
     * one is a single chapter, and from and to give a range. Fields left out are set to empty
     * text, and submit is clicked either way.
     */
    private fun Dialog.chapters(one: String, from: String = "", to: String = "") {
        findViewById<EditText>(R.id.num_chapter).setText(one)
        findViewById<EditText>(R.id.pre_chapter).setText(from)
        findViewById<EditText>(R.id.post_chapter).setText(to)
        findViewById<TextView>(R.id.submit_download).performClick()
    }

    @Test
    fun downloadingAllWritesEveryChapterAndRecordsThePost() {
        val screen = playing(THREE_CHAPTERS)
        download(screen) { it.findViewById<TextView>(R.id.all_download).performClick() }
        // The wait needs the service stopped and all three files present, so the files are not
        // checked while the download is still writing.
        Phone.waitUntil("the download to end") { !running(R.string.dl_server) && files().size == 3 }
        assertEquals(listOf("109_1.mp3", "109_2.mp3", "109_3.mp3"), files())
        // The size must equal the stub's chapter.mp3, which shows the whole file was written.
        assertEquals(File("stubs/backend/chapter.mp3").length(), File(downloads, "109_3.mp3").length())
        savedListShows(3, screen.findViewById<TextView>(R.id.post_title).text.toString())
        // The "download" preference holds the title of the post last downloaded.
        assertEquals(screen.findViewById<TextView>(R.id.post_title).text.toString(),
            screen.getSharedPreferences("user_infor", Context.MODE_PRIVATE).getString("download", ""))
    }

    @Test
    fun oneChapterOrARangeDownloadsOnlyThoseAndARangeNeedsItsEnd() {
        val screen = playing(THREE_CHAPTERS)
        download(screen) { it.chapters("", from = "2") }
        // A range with a start and no end is refused with this toast. The latest dialog is then
        // filled again with chapter 2.
        assertEquals("Vui lòng nhập thông tin chính xác lựa chọn tải truyện", ShadowToast.getTextOfLatestToast())
        ShadowDialog.getLatestDialog().chapters("2")
        Phone.waitUntil("chapter 2") { !running(R.string.dl_server) && files() == listOf("109_2.mp3") }
        download(screen) { it.chapters("", from = "1", to = "2") }
        Phone.waitUntil("chapters 1 to 2") { !running(R.string.dl_server) && files() == listOf("109_1.mp3", "109_2.mp3") }
    }

    @Test
    fun aBookOpenedFromTheDownloadsListDownloadsAnotherChapter() {
        // Collects exceptions thrown on any thread. The handler is reset to null in finally so it
        // does not carry into later tests.
        val crashes = mutableListOf<Throwable>()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        try {
            val screen = playing(THREE_CHAPTERS)
            download(screen) { it.chapters("2") }
            Phone.waitUntil("chapter 2") { !running(R.string.dl_server) && files() == listOf("109_2.mp3") }
            val list = savedListShows(3, screen.findViewById<TextView>(R.id.post_title).text.toString())
            // Row 0 of the saved list opens the book again. Phone.next(list) gives the player
            // screen it starts.
            Phone.tap(rowAt(list.findViewById(R.id.recycler), 0)!!)
            download(Phone.next(list)) { it.chapters("3") }
            Phone.waitUntil("chapter 3") { !running(R.string.dl_server) && files() == listOf("109_2.mp3", "109_3.mp3") }
            // Any uncaught exception while downloading from the reopened book fails here.
            assertEquals(emptyList<Throwable>(), crashes)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(null)
        }
    }

    @Test
    fun stoppingARunningDownloadEndsIt() {
        // Answers no request, so a download from it runs until it is stopped.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            val screen = playing(THREE_CHAPTERS)
            // Port 0 picks a free port. Because the server never answers, the download stays
            // running until it is stopped.
            PostSingleton.instance.audioTrack!!.archiveLink = "http://localhost:${server.localPort}"
            download(screen) { it.findViewById<TextView>(R.id.all_download).performClick() }
            // The download is still running right after it starts, because no data can arrive.
            assertTrue(running(R.string.dl_server))
            // While a download runs, the icon shows a notice naming the post instead of the form.
            Phone.tap(screen.findViewById(R.id.icon_download))
            val notice = ShadowDialog.getLatestDialog()
            assertTrue(notice.findViewById<TextView>(R.id.download_notice).text.contains(
                screen.findViewById<TextView>(R.id.post_title).text))
            Phone.tap(notice.findViewById(R.id.stopdownload))
            // This is checked straight after the tap with no idle, so the stop must take effect at
            // once.
            assertFalse(running(R.string.dl_server))
        }
    }

    @Test
    fun downloadedChaptersPlayOfflineAndOnlyTheyCanBeChosen() {
        // The same post info is played twice: once online, then again after going back, once
        // chapter 2 is on disk.
        val info = PlayerHost.openPost(THREE_CHAPTERS)
        val screen = PlayerHost.play(info)
        download(screen) { it.chapters("2") }
        Phone.waitUntil("chapter 2") { !running(R.string.dl_server) && files() == listOf("109_2.mp3") }
        Phone.tap(screen.findViewById(R.id.back_press))
        val offline = PlayerHost.play(info)
        // The second play first tries chapter 1, which was not downloaded, so the player service
        // must stop.
        Phone.waitUntil("the player to refuse chapter 1, which is not downloaded") { !running(R.string.player_server) }
        Phone.tap(offline.findViewById(R.id.chapters))
        val grid = offline.findViewById<GridView>(R.id.gridview)
        // Grid position 0 is chapter 1. It is refused with a toast, and the player stays stopped.
        grid.performItemClick(grid.getChildAt(0), 0, 0)
        Phone.idle(100)
        assertEquals("Bạn chưa tải tập này!", ShadowToast.getTextOfLatestToast())
        assertFalse(running(R.string.player_server))
        grid.performItemClick(grid.getChildAt(1), 1, 1)
        Phone.waitUntil("chapter 2 to play offline") { running(R.string.player_server) && player.currentPosition > 0 }
        // Offline playback must use the downloaded file's absolute path as its media URI.
        assertEquals(File(downloads, "109_2.mp3").absolutePath, player.currentMediaItem!!.localConfiguration!!.uri.toString())
    }
}
