// Stand-in for Firebase Auth (not served here): the signed-in user, as FirebaseAuth derives it from the credential's token.
package com.google.firebase.auth;

import android.net.Uri;

public class FirebaseUser {
    private final String uid;
    private final String displayName;
    private final String email;
    private final Uri photoUrl;

    FirebaseUser(String uid, String displayName, String email, Uri photoUrl) {
        this.uid = uid;
        this.displayName = displayName;
        this.email = email;
        this.photoUrl = photoUrl;
    }

    public String getUid() {
        return uid;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }
}
