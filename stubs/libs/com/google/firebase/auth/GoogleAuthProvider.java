// Stand-in for Firebase Authentication's Google provider (firebase-auth is not served): wraps the id
// token of a Google account. Called members only.
package com.google.firebase.auth;

public class GoogleAuthProvider {
    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential("google.com", idToken);
    }
}
