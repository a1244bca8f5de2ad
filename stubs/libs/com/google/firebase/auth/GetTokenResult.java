// Stand-in for Firebase Authentication (firebase-auth is not served, and no sign-in service can be reached here).
// An id token of the signed-in user.
package com.google.firebase.auth;

public class GetTokenResult {
    private final String token;

    GetTokenResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
