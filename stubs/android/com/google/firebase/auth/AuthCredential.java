// Stand-in for Firebase Auth (not served here): a credential that only carries its provider's token.
package com.google.firebase.auth;

public class AuthCredential {
    final String token;

    AuthCredential(String token) {
        this.token = token;
    }
}
