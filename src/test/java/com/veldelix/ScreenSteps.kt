package com.veldelix

import android.app.Activity
import android.content.Intent
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf

/** Steps the screen tests share: the way in from the app's start, and what a user reads or taps on a screen. */

/** Starts the app online, as a user does, and waits until the home tab shows its sections. */
fun openHome(): MainActivity {
    Phone.online()
    val main = Phone.launch()
    Phone.waitUntil("the home sections") { titleAt(main.findViewById(R.id.hot_recycler), 0) != null }
    return main
}

/** Types [query] into the home toolbar's search box, submits it, and returns the search screen. */
fun searchFromHome(main: MainActivity, query: String): SearchActivity {
    val box = main.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.search).actionView as SearchView
    box.setQuery(query, true)
    return Phone.next(main)
}

/** Searches [title] from the home tab and taps the first result: the post's details screen. */
fun openPost(main: MainActivity, title: String): PostInfoActivity {
    val search = searchFromHome(main, title)
    val results = search.findViewById<RecyclerView>(R.id.search_recycler)
    Phone.waitUntil("\"$title\" found") { titleAt(results, 0) == title }
    Phone.tap(rowAt(results, 0)!!)
    return Phone.next(search)
}

/** Taps the home tab's sign-in link: the sign-in screen. */
fun openSignIn(main: MainActivity): LoginFaceBookActivity {
    Phone.tap(main.findViewById(R.id.login))
    return Phone.next(main)
}

/**
 * Taps the Google button and answers the Google Sign-In screen it opens (request 123) with the Intent that screen
 * returns: a signed-in GoogleSignInAccount under "googleSignInAccount", whose ID token (a JWT) carries the name and
 * email. The library has no documented builder for an account with an ID token; its own JSON form (zab, the form its
 * sign-in storage keeps) builds one.
 */
fun signInWithGoogle(login: LoginFaceBookActivity, name: String, email: String) {
    Phone.tap(login.findViewById(R.id.googleSignIn))
    val request = shadowOf(login).nextStartedActivityForResult
    assertEquals(123, request.requestCode)
    val claims = JSONObject().put("sub", email).put("name", name).put("email", email)
        .put("picture", "https://api.example/vietnamese/images/avatar/reader.jpg")
    val idToken = listOf("{\"alg\":\"RS256\"}", claims.toString(), "signature")
        .joinToString(".") { Base64.encodeToString(it.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING) }
    val account = GoogleSignInAccount.zab(JSONObject().put("id", email).put("tokenId", idToken).put("email", email)
        .put("displayName", name).put("expirationTime", "${System.currentTimeMillis() / 1000 + 3600}")
        .put("obfuscatedIdentifier", email).put("grantedScopes", JSONArray()).toString())
    shadowOf(login).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("googleSignInAccount", account))
    Phone.idle(100)
}

/** The row a list shows at [position], scrolled into view; null while the list doesn't have it. */
fun rowAt(list: RecyclerView, position: Int): View? {
    if (position >= (list.adapter?.itemCount ?: 0)) return null
    list.scrollToPosition(position)
    Phone.idle(50)
    return list.findViewHolderForAdapterPosition(position)?.itemView
}

/** The text of view [id] in the row at [position]; the book title by default. */
fun titleAt(list: RecyclerView, position: Int, id: Int = R.id.book_tile_id): String? =
    rowAt(list, position)?.findViewById<TextView>(id)?.text?.toString()?.takeIf { it.isNotEmpty() }

/** The titles of the whole list, in order. */
fun titles(list: RecyclerView, id: Int = R.id.book_tile_id): List<String?> =
    (0 until (list.adapter?.itemCount ?: 0)).map { titleAt(list, it, id) }

/** The visible view under [root] that shows exactly [text] (a button or a label with an onClick). */
fun viewWithText(root: View, text: String): View =
    find(root) { it is TextView && it.text.toString() == text && it.isShown }
        ?: throw AssertionError("nothing shows \"$text\"")

private fun find(view: View, test: (View) -> Boolean): View? {
    if (test(view)) return view
    if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), test)?.let { return it }
    return null
}

/** Opens the saved list of [status] (1 favorites, 2 history, 3 downloads) as the user tab does, and waits for [title] in it. */
fun savedListShows(status: Int, title: String): FavoriteActivity {
    val screen = Phone.start<FavoriteActivity>(Intent(Phone.app, FavoriteActivity::class.java).putExtra("status", status))
    Phone.waitUntil("$title in list $status") { title in titles(screen.findViewById(R.id.recycler)) }
    return screen
}
