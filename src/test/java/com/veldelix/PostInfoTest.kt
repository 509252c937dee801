/*
 * Robolectric tests of the post details screen. Each test opens a post from the home screen by its
 * title, then checks what the screen shows and what its controls lead to: the player, Facebook's
 * share dialog, the favorites list, further comment pages, posts by the same author or narrator,
 * and sign-in before commenting. The post passes between screens through PostSingleton, so
 * clearing it makes the screen close. The stub backend keeps what the tests post, so new comments
 * and replies carry System.nanoTime to stay unique, and they are checked again after the post is
 * reopened.
 */
package com.veldelix

import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.facebook.FacebookActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.veldelix.utils.PostSingleton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PostInfoTest {
    /**
     * The post that most tests open; its author, category and place in the same-author list are
     * checked below.
     */
    private val title = "Giấc Mơ Trên Núi"

    private fun text(screen: PostInfoActivity, id: Int) = screen.findViewById<TextView>(id).text.toString()

    /**
     * Calls onOptionsItemSelected directly with the toolbar's menu item, in place of tapping the
     * menu.
     */
    private fun menu(screen: PostInfoActivity, id: Int) =
        screen.onOptionsItemSelected(screen.findViewById<Toolbar>(R.id.toolbar).menu.findItem(id))

    private fun comments(screen: PostInfoActivity) = screen.findViewById<RecyclerView>(R.id.comment_recyclerview)

    /**
     * Robolectric's nextStartedActivity takes each started intent once, so a second call gives the
     * one started after it.
     */
    private fun started(screen: PostInfoActivity) = shadowOf(screen).nextStartedActivity

    @Test
    fun thePostShowsItsDetails() {
        val screen = openPost(openHome(), title)
        assertEquals(title, text(screen, R.id.post_title))
        assertEquals("Mai Xuân Phúc", text(screen, R.id.author))
        assertEquals("Thể Loại: Truyện Ngắn", text(screen, R.id.term))
        assertEquals(screen.getString(R.string.hoan_thanh), text(screen, R.id.status))
        // The rating count is matched as any number, so the ratings other tests add do not break
        // it.
        assertTrue(text(screen, R.id.rate_number).matches(Regex("\\(\\d+ lượt đánh giá\\)")))
        assertTrue(text(screen, R.id.content).contains("một chàng trai nghèo"))
    }

    /** Android brings the screen back in a new process, where no post is held: it closes. */
    @Test
    fun withNoPostHeldTheScreenCloses() {
        PostSingleton.instance.post = null
        // Only create() is run: onCreate must already finish the screen when no post is held.
        assertTrue(Robolectric.buildActivity(PostInfoActivity::class.java).create().get().isFinishing)
    }

    @Test
    fun playOpensThePlayerWithThePost() {
        val screen = openPost(openHome(), title)
        Phone.tap(viewWithText(screen.window.decorView, screen.getString(R.string.play_audiobook)))
        assertEquals(PlayerActivity::class.java.name, started(screen).component!!.className)
        // Play sets the audio track to this post, id 101, before the player starts.
        assertEquals(101, PostSingleton.instance.audioTrack!!.pID)
    }

    @Test
    fun aFavoriteAppearsInTheFavoritesList() {
        val main = openHome()
        menu(openPost(main, title), R.id.favorite)
        // Switching to the user tab and waiting for the post in its current row ensures the tab
        // has loaded before More is tapped.
        main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_user
        Phone.waitUntil("the current row") { title in titles(main.findViewById(R.id.current_recycler)) }
        Phone.tap(main.findViewById(R.id.more_favorite))
        val favorites = Phone.next<FavoriteActivity>(main)
        Phone.waitUntil("the favorite") { titles(favorites.findViewById(R.id.recycler)).contains(title) }
    }

    @Test
    fun sharingOpensFacebooksShareDialogWithThePost() {
        val screen = openPost(openHome(), title)
        menu(screen, R.id.shared_facebook)
        val share = started(screen)
        assertEquals(FacebookActivity::class.java.name, share.component!!.className)
        val params = share.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS")!!.getBundle("params")!!
        assertEquals("#TruyenAudio", params.getString("hashtag"))
        val post = PostSingleton.instance.post!!
        // Here the quote is built from the details screen's post: title, author and content on
        // separate lines.
        assertEquals("$title\nMai Xuân Phúc\n${post.content}", params.getString("quote"))
    }

    @Test
    fun commentsLoadPageByPage() {
        val screen = openPost(openHome(), title)
        Phone.waitUntil("the first comments") { comments(screen).adapter!!.itemCount >= 10 }
        // The first page holds exactly 10 comments.
        assertEquals(10, comments(screen).adapter!!.itemCount)
        // Reaching row 9, the last of the first page, is what leads to the next page loading.
        rowAt(comments(screen), 9)
        Phone.waitUntil("more comments") { comments(screen).adapter!!.itemCount > 10 }
        val all = titles(comments(screen), R.id.comment)
        // The last comment after the second page loads.
        assertEquals("Truyện hay quá, giọng đọc rất truyền cảm.", all.last())
        assertTrue(text(screen, R.id.comment_title).endsWith("Bình Luận"))
    }

    @Test
    fun aSameAuthorPostReloadsTheScreen() {
        val screen = openPost(openHome(), title)
        val same = screen.findViewById<RecyclerView>(R.id.author_recyclerview)
        // Five posts by the author are listed, this post among them at index 3.
        Phone.waitUntil("the same-author posts") { same.adapter!!.itemCount == 5 }
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.same_author).visibility)
        assertEquals(listOf("Lời Thề Cuối Cùng", "Tiên Lộ Cổ Xưa", "Ngôi Nhà Ven Sông", title, "Cánh Cửa Xa Xôi"), titles(same))
        // Tapping another post by the author reloads this same screen with it, so screen itself
        // changes title.
        Phone.tap(rowAt(same, 1)!!)
        Phone.waitUntil("the other post") { text(screen, R.id.post_title) == "Tiên Lộ Cổ Xưa" }
        // That post has no comments, so both the heading and the list are emptied.
        Phone.waitUntil("its comments") { text(screen, R.id.comment_title) == "(0) Bình Luận" }
        assertEquals(0, comments(screen).adapter!!.itemCount)
    }

    /**
     * The narrator lists are for unlocked users; the stub backend never unlocks (its `unlocked` is 1, not 1000),
     * so the test sets the app unlocked itself, after the launch's config sync has written the flag.
     */
    private fun unlock(main: MainActivity) {
        val prefs = main.getSharedPreferences("user_infor", Context.MODE_PRIVATE)
        // price_content is taken as the sign that the sync has written its values, so the flag
        // below is not overwritten.
        Phone.waitUntil("the config sync") { prefs.contains("price_content") }
        // commit writes synchronously, so the post opened next already reads the app as unlocked.
        prefs.edit().putBoolean("unlocked", true).commit()
    }

    @Test
    fun unlockedTheSameNarratorsPostsShowAndLeadToMore() {
        val main = openHome()
        unlock(main)
        val screen = openPost(main, title)
        val same = screen.findViewById<RecyclerView>(R.id.mc_recyclerview)
        // Nineteen posts share this post's narrator.
        Phone.waitUntil("the same-narrator posts") { same.adapter!!.itemCount == 19 }
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.mc_layout).visibility)
        assertEquals("Tiếng Gọi Ven Sông", titleAt(same, 0))

        Phone.tap(viewWithText(screen.window.decorView, screen.getString(R.string.see_more)))
        // See more closes this screen as it opens SearchActivity.
        assertTrue(screen.isFinishing)
        val more = Phone.next<SearchActivity>(screen)
        val results = more.findViewById<RecyclerView>(R.id.search_recycler)
        Phone.waitUntil("more by the narrator") { (results.adapter?.itemCount ?: 0) >= 19 }
        // The first 19 results must match the narrator row in the same order.
        assertEquals(titles(same), titles(results).take(19))
    }

    /** The comment row that shows [comment], in the comment list or a row's replies. */
    private fun commentRow(list: RecyclerView, comment: String): View {
        Phone.waitUntil("\"$comment\"") { titles(list, R.id.comment).contains(comment) }
        // indexOf takes the first row showing the text, so a repeated text resolves to its top
        // row.
        return rowAt(list, titles(list, R.id.comment).indexOf(comment))!!
    }

    /**
     * Parses the like count shown in the row as an Int; the row must show digits only.
     */
    private fun likes(row: View) = row.findViewById<TextView>(R.id.count_like).text.toString().toInt()

    @Test
    fun signedOutACommentOpensSignInFirstThenIsPosted() {
        val main = openHome()
        val screen = openPost(main, "Mùa Hạ Bí Ẩn")
        val comment = "Hay lắm, cảm ơn ${System.nanoTime()}"
        screen.findViewById<EditText>(R.id.comment_edit).setText(comment)
        Phone.tap(screen.findViewById(R.id.icon_send))
        // Sending while signed out opens LoginFaceBookActivity; the typed comment stays in the
        // field for the second send.
        val login = Phone.next<LoginFaceBookActivity>(screen)
        signInWithGoogle(login, "Bảo Ngọc", "reader${System.nanoTime()}@example.com")
        Phone.waitUntil("the sign-in to finish") { login.isFinishing }

        Phone.tap(screen.findViewById(R.id.icon_send))
        Phone.waitUntil("the comment on top") { titleAt(comments(screen), 0, R.id.comment) == comment }
        // The new comment is shown first, under the name used to sign in.
        assertEquals("Bảo Ngọc", titleAt(comments(screen), 0, R.id.user))
        // Reopening the post reloads comments from the backend, so finding it there shows that it
        // was stored.
        commentRow(comments(openPost(main, "Mùa Hạ Bí Ẩn")), comment)
    }

    @Test
    fun signedInCommentsAndRepliesAreLikedAndAnswered() {
        val main = openHome()
        val login = openSignIn(main)
        signInWithGoogle(login, "Quốc Huy", "reader${System.nanoTime()}@example.com")
        Phone.waitUntil("the sign-in to finish") { login.isFinishing }
        val screen = openPost(main, "Mùa Hạ Bí Ẩn")
        val liked = commentRow(comments(screen), "Giọng đọc ấm áp.")
        // Likes are compared relative to the count read first, not as fixed numbers, since the
        // backend keeps earlier likes.
        val likes = likes(liked)
        Phone.tap(liked.findViewById(R.id.like))
        // The row is looked up again after the tap before the new count is read.
        assertEquals(likes + 1, likes(commentRow(comments(screen), "Giọng đọc ấm áp.")))

        val answered = commentRow(comments(screen), "Hóng phần sau.")
        val replies = answered.findViewById<RecyclerView>(R.id.child_recyclerview)
        val replyLikes = likes(commentRow(replies, "Mình cũng đang hóng."))
        Phone.tap(commentRow(replies, "Mình cũng đang hóng.").findViewById(R.id.like))
        val reply = "Mình cũng vậy ${System.nanoTime()}"
        Phone.tap(answered.findViewById(R.id.reply))
        answered.findViewById<EditText>(R.id.reply_edit).setText(reply)
        Phone.tap(answered.findViewById(R.id.reply_send))
        // The reply appears in the parent comment's child list, which is looked up afresh.
        commentRow(commentRow(comments(screen), "Hóng phần sau.").findViewById(R.id.child_recyclerview), reply)

        // Reopening the post checks that both likes and the reply were stored by the backend, not
        // just shown.
        val again = comments(openPost(main, "Mùa Hạ Bí Ẩn"))
        assertEquals(likes + 1, likes(commentRow(again, "Giọng đọc ấm áp.")))
        val repliesAgain = commentRow(again, "Hóng phần sau.").findViewById<RecyclerView>(R.id.child_recyclerview)
        assertEquals(replyLikes + 1, likes(commentRow(repliesAgain, "Mình cũng đang hóng.")))
        commentRow(repliesAgain, reply)
    }
}
