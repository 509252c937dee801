// Stand-in for Firebase Auth (not served here): signs in locally from the credential's token, with no server; signOut clears the user.
package com.google.firebase.auth;

import android.net.Uri;
import android.util.Base64;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.nio.charset.StandardCharsets;
import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /**
     * A token that is a JWT (three dot-separated base64url parts, as a Google ID token is) gives the
     * user its claims: uid = sub, displayName = name, email = email, photoUrl = picture. Any other
     * token (a Facebook access token) gives uid = token, an empty name and email, and the Graph API's picture of
     * the token's user as photo (Firebase always gives a Facebook user a photo URL).
     */
    public Task<Void> signInWithCredential(AuthCredential credential) {
        String token = credential.token;
        String[] parts = token.split("\\.");
        if (parts.length == 3) {
            JSONObject claims;
            try {
                claims = new JSONObject(new String(Base64.decode(parts[1], Base64.URL_SAFE), StandardCharsets.UTF_8));
            } catch (JSONException e) {
                return Tasks.forException(e);
            }
            String picture = claims.optString("picture");
            currentUser = new FirebaseUser(claims.optString("sub", token), claims.optString("name"),
                    claims.optString("email"), picture.isEmpty() ? null : Uri.parse(picture));
        } else {
            currentUser = new FirebaseUser(token, "", "", Uri.parse("https://graph.facebook.com/me/picture"));
        }
        return Tasks.forResult(null);
    }

    public void signOut() {
        currentUser = null;
    }
}
