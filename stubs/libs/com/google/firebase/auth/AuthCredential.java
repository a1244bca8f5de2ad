// Stand-in for Firebase Authentication's credential (firebase-auth is not served): what a sign-in
// provider hands to FirebaseAuth.signInWithCredential. Called members only.
package com.google.firebase.auth;

public class AuthCredential {
    final String provider;
    final String idToken;

    AuthCredential(String provider, String idToken) {
        this.provider = provider;
        this.idToken = idToken;
    }
}
