// Stand-in for Firebase Authentication (firebase-auth is not served, and no sign-in service can be reached here).
// The result of a sign-in: the signed-in user.
package com.google.firebase.auth;

public class AuthResult {
    private final FirebaseUser user;

    AuthResult(FirebaseUser user) {
        this.user = user;
    }

    public FirebaseUser getUser() {
        return user;
    }
}
