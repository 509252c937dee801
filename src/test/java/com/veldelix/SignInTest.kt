package com.veldelix

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.facebook.AccessToken
import com.facebook.AccessTokenSource
import com.facebook.login.LoginClient
import com.facebook.login.LoginFragment
import com.facebook.login.LoginManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.veldelix.database.bookmark.BookmarkRepository
import com.veldelix.stringrequest.UpdateBookMarkRequest
import com.veldelix.utils.RequestQueueSingleton
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    /** The Facebook SDK keeps its token in static state that outlives a test's app; a fresh phone has none. */
    @After
    fun signOutOfFacebook() = LoginManager.getInstance().logOut()

    /** A backend account unique to this run: the backend keeps its accounts for all the tests. */
    private val user = "reader${System.nanoTime()}"

    /**
     * The account's other phone left a bookmark ([bookmarked] at chapter 3) and a favorite ([favorite]) on the backend.
     * Each test takes its own posts: the app's Room database outlives a test's app in this JVM.
     */
    private fun backendKeeps(user: String, bookmarked: Int, favorite: Int) {
        val url = "https://api.example/vietnamese/android/bachtruyen_v4/update_bookmark_request.php"
        var saved = 0
        val queue = RequestQueueSingleton.getInstance(Phone.app)
        queue.add(UpdateBookMarkRequest(url, user, "$bookmarked", "3", "12", "60", "0", "0", { saved++ }, null))
        queue.add(UpdateBookMarkRequest(url, user, "$favorite", "1", "1", "0", "0", "1", { saved++ }, null))
        Phone.waitUntil("the backend to keep them") { saved == 2 }
    }

    /**
     * Taps the Facebook button and answers the SDK's login screen (FacebookActivity) with the result Intent that
     * screen returns, built from the SDK's own request and classes: a token result for [token].
     */
    private fun signInWithFacebook(login: LoginFaceBookActivity, token: String) {
        Phone.tap(login.findViewById(R.id.login_button))
        val started = shadowOf(login).nextStartedActivityForResult
        val request = started.intent.getBundleExtra(LoginFragment.REQUEST_KEY)!!
            .getParcelable<LoginClient.Request>(LoginFragment.EXTRA_REQUEST)!!
        val accessToken = AccessToken(token, request.applicationId, "10001", request.permissions, null, null,
            AccessTokenSource.WEB_VIEW, null, null, null)
        // LoginFragment.RESULT_KEY, which Kotlin sees as internal.
        val result = Intent().putExtra("com.facebook.LoginFragment:Result", LoginClient.Result.createTokenResult(request, accessToken))
        shadowOf(login).receiveResult(started.intent, Activity.RESULT_OK, result)
        Phone.idle(100)
    }

    /** Waits for the sign-in screen to close and hands its result to the home tab. */
    private fun backHome(login: LoginFaceBookActivity, main: MainActivity) {
        Phone.waitUntil("the sign-in to finish") { login.isFinishing }
        Phone.result(login, main)
    }

    /** Opens the favorites from the user tab and waits for [title] among them; former tests' favorites may be there too. */
    private fun favoritesShow(main: MainActivity, title: String) {
        main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_user
        Phone.idle()
        Phone.tap(main.findViewById(R.id.more_favorite))
        val list = Phone.next<FavoriteActivity>(main).findViewById<RecyclerView>(R.id.recycler)
        Phone.waitUntil("$title among the favorites") { title in titles(list) }
    }

    private fun homeName(main: MainActivity) = main.findViewById<TextView>(R.id.username).text.toString()

    /** Signs in from the home tab with [how] and comes back to it. */
    private fun signedIn(main: MainActivity, how: (LoginFaceBookActivity) -> Unit) {
        val login = openSignIn(main)
        how(login)
        backHome(login, main)
        assertNotEquals(main.getString(R.string.loginLabel), homeName(main))
    }

    private fun signedOut(login: LoginFaceBookActivity, main: MainActivity) {
        backHome(login, main)
        assertEquals(main.getString(R.string.loginLabel), homeName(main))
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.iconLogin).visibility)
        assertFalse(main.getSharedPreferences("user_infor", Context.MODE_PRIVATE).getBoolean("signed", true))
    }

    @Test
    fun googleSignInMergesTheAccountsBookmarksAndFavoritesAndShowsTheName() {
        val main = openHome()
        val email = "$user@example.com"
        backendKeeps(email, 205, 206)
        signedIn(main) { signInWithGoogle(it, "Minh Anh", email) }
        assertEquals("Minh Anh", homeName(main))
        assertEquals(3, BookmarkRepository(Phone.app).getBookmarkByID(205).single().chapter)
        favoritesShow(main, "Thanh Kiếm Trên Núi")
    }

    @Test
    fun facebookSignInMergesTheAccountsBookmarksAndFavoritesAndShowsTheAccount() {
        val main = openHome()
        backendKeeps(user, 207, 208)
        // The stand-in gives a Facebook user no name: the home label only stops offering the sign-in (signedIn).
        signedIn(main) { signInWithFacebook(it, user) }
        assertEquals(user, main.getSharedPreferences("user_infor", Context.MODE_PRIVATE).getString("id", null))
        assertEquals(3, BookmarkRepository(Phone.app).getBookmarkByID(207).single().chapter)
        favoritesShow(main, "Bóng Đêm Lặng Im")
    }

    @Test
    fun signingOutOfFacebookOrGoogleForgetsTheAccountOnTheHomeTab() {
        val main = openHome()
        signedIn(main) { signInWithFacebook(it, user) }
        val facebook = openSignIn(main)
        Phone.tap(facebook.findViewById(R.id.login_button))
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        signedOut(facebook, main)

        signedIn(main) { signInWithGoogle(it, "Minh Anh", "$user@example.com") }
        val google = openSignIn(main)
        assertEquals(View.GONE, google.findViewById<View>(R.id.login_button).visibility)
        Phone.tap(google.findViewById(R.id.googleSignIn))
        signedOut(google, main)
    }
}
