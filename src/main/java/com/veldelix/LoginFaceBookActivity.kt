/*
 * Signs a user in through Facebook or Google, turns that login into a Firebase credential,
 * registers the account with the app's server, and then copies the user's bookmarks and favorite
 * posts into local repositories. Control runs from a login button, through the Facebook callback
 * or onActivityResult, into a Firebase sign-in and then insertUser. When insertUser succeeds it
 * calls getFavoriteList, which writes the "user_infor" preferences and finishes the activity. The
 * id, name, email and imageURL fields carry the account between these asynchronous callbacks. On
 * start, the stored id and email decide whether the screen offers login or a Google logout.
 */
package com.veldelix

import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.android.volley.Response
import com.veldelix.utils.RequestQueueSingleton
import com.facebook.AccessToken
import com.facebook.AccessTokenTracker
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import com.veldelix.database.Post
import com.veldelix.database.PostRepository
import com.veldelix.database.bookmark.Bookmark
import com.veldelix.database.bookmark.BookmarkRepository
import com.veldelix.stringrequest.GetFavoriteList
import com.veldelix.stringrequest.InsertUserRequest
import com.veldelix.utils.DownloadImage
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.shobhitpuri.custombuttons.GoogleSignInButton

import org.json.JSONArray
import org.json.JSONObject

class LoginFaceBookActivity : AppCompatActivity() {

    /**
     * The "user_infor" preferences: read in onCreate, written only after a complete login, and
     * cleared on logout.
     */
    private lateinit var pref: SharedPreferences
    /**
     * Set by the Firebase callbacks and read later by getFavoriteList; a Google login stores an
     * empty string here, so a stored non-empty id marks a Facebook session.
     */
    private var id: String? = null
    private var name: String? = null
    private var email: String? = null
    /**
     * Holds photoUrl.toString(), which is the text "null" rather than null when the account has no
     * photo.
     */
    private var imageURL: String? = null
    /**
     * Shown when Google sign-in starts and hidden again when the server rejects the user.
     */
    private lateinit var bgLayout: RelativeLayout
    private lateinit var loginText: TextView
    private lateinit var callbackManager: CallbackManager
    private lateinit var mAuth: FirebaseAuth
    private lateinit var mGoogleSignInClient: GoogleSignInClient
    /**
     * When true, the Google button acts as a logout button; onCreate sets it for a stored Google
     * session.
     */
    private var isGoogleLogout = false
    
    /**
     * Sets the font scale to the screen width in dp divided by RATE, that is widthPixels / (RATE *
     * density). For example, 1080 px at density 2.625 gives 1080 / 1079.925, about 1.0, while 720
     * px at density 2.0 gives about 0.875. The new scale and scaledDensity are copied into the
     * base context's display metrics.
     */
    private fun initFontScale() {
        val displayMetrics: DisplayMetrics = Resources.getSystem().getDisplayMetrics()
        val fontScale = displayMetrics.widthPixels / (RATE * displayMetrics.density)
        val configuration: Configuration = resources.configuration
        configuration.fontScale = fontScale
        displayMetrics.scaledDensity = configuration.fontScale * displayMetrics.density
        baseContext.applicationContext.createConfigurationContext(configuration)
        baseContext.resources.displayMetrics.setTo(displayMetrics)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContentView so the layout inflates with the adjusted metrics.
        initFontScale()
        setContentView(R.layout.activity_login_face_book)
        // Missing keys read as empty strings, which the checks below treat as signed out.
        pref = getSharedPreferences("user_infor", MODE_PRIVATE)
        val prefID = pref.getString("id", "")
        val prefEmail = pref.getString("email", "")
        bgLayout = findViewById(R.id.bg_layout)
        loginText = findViewById(R.id.login_text)
        //Login FaceBook
        val faceBookLoginButton: LoginButton = findViewById(R.id.login_button)
        // Also creates callbackManager, which onActivityResult needs for every result that is not
        // Google's.
        onLoginWithFacebook(faceBookLoginButton)
        //Login Google
        mAuth = FirebaseAuth.getInstance()
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build()
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso)
        val googleSignInButton: GoogleSignInButton = findViewById(R.id.googleSignIn)
        // The same button signs in or, once isGoogleLogout is set, signs out; the overlay is shown
        // only when sign-in starts.
        googleSignInButton.setOnClickListener{
            if (!isGoogleLogout) {
                onLoginWithGoogle()
                bgLayout.visibility = View.VISIBLE
            } else {
                onGoogleLogout()
            }
        }
        when {
            // With neither an id nor an email stored, nobody is signed in, so both buttons stay in
            // login mode.
            prefID!!.trim().isEmpty() -> {
                if (prefEmail!!.trim().isEmpty()){
                    return
                }
            }
        }
        when {
            // A non-empty id means a Facebook session, because Google logins store an empty id;
            // otherwise a stored email means a Google session, which hides Facebook and relabels
            // the Google button for logout.
            prefID.trim().isNotEmpty() -> {
                googleSignInButton.visibility = View.GONE
            }
            prefEmail!!.trim().isNotEmpty() -> {
                faceBookLoginButton.visibility = View.GONE
                isGoogleLogout = true
                googleSignInButton.text = "Đăng Xuất"
            }
        }
    }

    /**
     * Routes results by request code: GOOGLE_SIGN_IN goes to the Google account task, and anything
     * else goes to the Facebook callbackManager.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == GOOGLE_SIGN_IN) {
            val task = GoogleSignIn .getSignedInAccountFromIntent(data)
            try {
                // getResult throws ApiException when Google sign-in fails; that case is only
                // logged and the overlay stays visible.
                val account = task.getResult(ApiException::class.java)
                if (account != null) {
                    firebaseAuthWithGoogle(account)
                }
            } catch (e: ApiException) {
                Log.w("TAG", "Google sign in failed", e)
            }
        } else {
            callbackManager.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Requests email and public_profile read permissions; the cancel and error callbacks do
     * nothing, leaving the screen unchanged.
     */
    private fun onLoginWithFacebook(loginButton: LoginButton) {
        loginButton.setReadPermissions("email", "public_profile")
        callbackManager = CallbackManager.Factory.create()
        loginButton.registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(result: LoginResult) {
                handleFacebookAccessToken(result.accessToken)
            }
            override fun onCancel() {
            }
            override fun onError(error: FacebookException) {
            }
        })

        // Reacts to Facebook token changes: any change away from an existing token finishes the
        // activity, and a cleared token, such as after the logOut in insertUser, also wipes
        // signed, email and id from preferences.
        object : AccessTokenTracker() {
            override  fun onCurrentAccessTokenChanged(oldAccessToken: AccessToken?, currentAccessToken: AccessToken?) {
                if (oldAccessToken != null) finish()
                if (currentAccessToken == null)
                {
                    val editor = pref.edit()
                    editor.putBoolean("signed", false)
                    editor.remove("email")
                    editor.remove("id")
                    editor.apply()
                    finish()
                }
            }
        }
    }

    /**
     * Exchanges the Facebook token for a Firebase credential; on success the Firebase uid becomes
     * the id, so Facebook sessions are saved with a non-empty id.
     */
    private fun handleFacebookAccessToken(token: AccessToken) {
        val credential = FacebookAuthProvider.getCredential(token.token)
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(this) { task ->
                    if (task.isSuccessful) {
                        val user = mAuth.currentUser
                        id = user!!.uid
                        name = user.displayName
                        email = user.email
                        imageURL = user.photoUrl.toString()
                        // The !! operators throw if Firebase supplies no display name or email for
                        // the account.
                        insertUser(id!!, name!!, email!!)
                    } else {
                        Toast.makeText(applicationContext, "Đăng nhập không thành công, vui lòng thử lại sau!", Toast.LENGTH_LONG).show()
                    }
                }
    }

    /**
     * Opens Google's account picker; the result returns to onActivityResult under GOOGLE_SIGN_IN.
     */
    private fun onLoginWithGoogle() {
        val signInIntent = mGoogleSignInClient.signInIntent
        startActivityForResult(signInIntent, GOOGLE_SIGN_IN)
    }

    private fun firebaseAuthWithGoogle(acct: GoogleSignInAccount) {
        // The id token is available because onCreate set requestIdToken on the sign-in options.
        val credential = GoogleAuthProvider.getCredential(acct.idToken, null)
        mAuth.signInWithCredential(credential).addOnCompleteListener(this) { task ->
            if (task.isSuccessful) {
                val user = mAuth.currentUser
                // Google sessions keep an empty id, which onCreate relies on to tell them apart
                // from Facebook sessions.
                id = ""
                name = user!!.displayName
                email = user.email
                imageURL = user.photoUrl.toString()
                // An account with a blank email is signed out again, which also clears preferences
                // and finishes the activity.
                if (email!!.trim().isNotEmpty()) {
                    insertUser(id!!, name!!, email!!)
                } else {
                    onGoogleLogout()
                    Toast.makeText(applicationContext, "Đăng nhập không thành công, vui lòng thử lại sau!", Toast.LENGTH_LONG).show()
                }
            } else {
                Toast.makeText(applicationContext, "Đăng nhập không thành công, vui lòng thử lại sau!", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Signs out of Firebase immediately, but clears preferences and finishes only after the Google
     * client's sign-out completes.
     */
    private fun onGoogleLogout() {
        FirebaseAuth.getInstance().signOut()
        mGoogleSignInClient.signOut().addOnCompleteListener(this)
        {
            onClearSharedPreferences()
        }
    }

    /**
     * Sends name, id and email to the server. The reply is JSON with a "result" field and a "data"
     * string holding a JSON array of bookmarks. Only "Success" continues to getFavoriteList, so
     * preferences are written only when both requests succeed.
     */
    private fun insertUser(id: String, name: String, email: String)
    {
        val listener = Response.Listener<String> { response ->
            try {
                val json = JSONObject(response)
                val success = json.getString("result") == "Success"
                if (success)
                {
                    //Set the text to welcome the user
                    loginText.text = applicationContext.resources.getText(R.string.loginText)
                    //Get user bookmark
                    val strBookmark = json.getString("data")
                    if (strBookmark.isNotEmpty())
                    {
                        //Convert string to JSON Array
                        val array = JSONArray(strBookmark)
                        //Instantiate bookmark repo
                        val bookmarkRepository = BookmarkRepository(applicationContext)
                        for (i in 0 until array.length())
                        {
                            // A bookmark is inserted only when none exists locally for its postID.
                            // For example, if the server sends postIDs 5 and 9 and 5 is already
                            // stored, only 9 is inserted.
                            if (bookmarkRepository.getBookmarkByID(array.getJSONObject(i).getString("postID").toInt()).isEmpty())
                            {
                                //Declare a new bookmark
                                val bookmark = Bookmark(
                                        array.getJSONObject(i).getString("postID").toInt(),
                                        array.getJSONObject(i).getString("atChapter").toInt(),
                                        array.getJSONObject(i).getString("numberChapter").toInt(),
                                        array.getJSONObject(i).getString("passTime").toInt(),
                                        array.getJSONObject(i).getString("end").toInt())
                                bookmarkRepository.insertBookmark(bookmark)
                            }
                        }
                    }
                    // Called from inside the success branch, so the favorites request always
                    // follows a successful registration.
                    getFavoriteList()
                } else
                {
                    // On a rejected registration, a live Facebook token means the login came
                    // through Facebook, so Facebook is logged out; otherwise both Firebase and
                    // Google are signed out. Neither branch clears preferences directly.
                    if (AccessToken.getCurrentAccessToken() != null){
                        LoginManager.getInstance().logOut()
                        bgLayout.visibility = View.GONE
                        Toast.makeText(applicationContext,"Đăng nhập không thành công, vui lòng thử lại vào lúc khác!",Toast.LENGTH_LONG).show()
                    } else {
                        FirebaseAuth.getInstance().signOut()
                        mGoogleSignInClient.signOut()
                        bgLayout.visibility = View.GONE
                        Toast.makeText(applicationContext,"Đăng nhập không thành công, vui lòng thử lại vào lúc khác!",Toast.LENGTH_LONG).show()
                    }
                }
            }
            catch (e: Exception)
            {
                e.printStackTrace()
            }
        }

        // The host comes from the stored "domain" preference, with a fixed default when none is
        // stored.
        val url = "https://" + getSharedPreferences("user_infor", MODE_PRIVATE).getString("domain", "audiobooks.example") + "/vietnamese/android/bachtruyen_v4/insert_user_request.php"
        val errorListener = Response.ErrorListener{
            Toast.makeText(applicationContext, "Đăng nhập không thành công, vui lòng thử lại sau!", Toast.LENGTH_LONG).show()
        }

        //Instantiate insertUserRequest queue
        val insertUserRequest = InsertUserRequest(url, name, id, email, listener, errorListener)
        val queue = RequestQueueSingleton.getInstance(applicationContext)
        queue.add(insertUserRequest)
    }

    /**
     * Requests the favorite posts for the id and email held in the fields, stores the new ones
     * locally, then saves the login and closes the screen.
     */
    private fun getFavoriteList()
    {
        val listenerResponse = Response.Listener<String> { response ->
            try {
                val json = JSONObject(response)
                val success = json.getString("result") == "Success"
                // A result other than Success writes nothing and leaves the activity open.
                if (success)
                {
                    //Get list of user's favorite posts
                    val strFav = json.getString("data")
                    if (strFav.isNotEmpty())
                    {
                        //Convert string to JSON Array
                        val array = JSONArray(strFav)
                        //Instantiate posts repo
                        val favoriteRepository = PostRepository(applicationContext)
                        for (i in 0 until array.length())
                        {
                            // Posts already present locally by ID are skipped, the same way
                            // bookmarks are.
                            if (favoriteRepository.checkFavoritePosts(array.getJSONObject(i).getString("ID").toInt()).isEmpty())
                            {
                                //Declare a new posts
                                val post = Post(
                                        array.getJSONObject(i).getString("ID").toInt(),
                                        array.getJSONObject(i).getString("post_title"),
                                        array.getJSONObject(i).getString("author_name"),
                                        array.getJSONObject(i).getString("post_content"),
                                        array.getJSONObject(i).getString("terms"),
                                        array.getJSONObject(i).getString("thumbnail_link"),
                                        array.getJSONObject(i).getString("poster_image"),
                                        array.getJSONObject(i).getString("listeners_count").toInt(),
                                        array.getJSONObject(i).getString("post_rating").toFloat(),
                                        array.getJSONObject(i).getString("rating_count").toInt(),
                                        array.getJSONObject(i).getString("links"),
                                        array.getJSONObject(i).getString("soundcloud"),
                                        0,
                                        array.getJSONObject(i).getString("number_of_chapter").toInt(),
                                        array.getJSONObject(i).getString("archive_link"),
                                        array.getJSONObject(i).getString("slug_title"),
                                        array.getJSONObject(i).getString("full").toInt(),
                                        "Audiobooks",
                                )
                                favoriteRepository.insertPosts(post, 1)
                            }
                        }
                    }

                    //Save the signed-in user's data to SharedPreferences
                    val editor = pref.edit()
                    // The only place that sets signed to true; for Google logins the id saved here
                    // is an empty string.
                    editor.putBoolean("signed", true)
                    editor.putString("name", name)
                    editor.putString("id", id)
                    editor.putString("email", email)
                    editor.putString("imageURL", imageURL)
                    editor.apply()
                    //Get user's avatar image
                    DownloadImage(applicationContext, imageURL!!, 1)
                    //Finish and go back to the main page
                    finish()
                }
            }
            catch (e: java.lang.Exception)
            {
                e.printStackTrace()
            }
        }
        val url = "https://" + getSharedPreferences("user_infor", MODE_PRIVATE).getString("domain", "audiobooks.example") + "/vietnamese/android/bachtruyen_v4/get_favorite_list.php"
        val errorListener = Response.ErrorListener {
            Toast.makeText(applicationContext, "Đăng nhập không thành công, vui lòng thử lại sau!", Toast.LENGTH_LONG).show()
        }

        //Instantiate getFavoriteList queue
        val getFavoriteList = GetFavoriteList(url, id!!, email!!, listenerResponse, errorListener)
        val queue = RequestQueueSingleton.getInstance(applicationContext)
        queue.add(getFavoriteList)
    }
    
    /**
     * Takes a View so it can serve as a click handler; it only delegates to onBackPressed.
     */
    fun onBackPress(view: View) {
        onBackPressed()
    }

    /**
     * Clears the same keys as the Facebook token tracker; name and imageURL remain stored.
     */
    private fun onClearSharedPreferences() {
        val editor = pref.edit()
        editor.putBoolean("signed", false)
        editor.remove("email")
        editor.remove("id")
        editor.apply()
        finish()
    }

    companion object {
        /**
         * Divisor in initFontScale: a screen exactly RATE dp wide gets a font scale of 1.0.
         */
        private const val RATE = 411.4f
        /**
         * Request code that onActivityResult uses to separate Google results from Facebook ones.
         */
        private const val GOOGLE_SIGN_IN = 123
    }
}
