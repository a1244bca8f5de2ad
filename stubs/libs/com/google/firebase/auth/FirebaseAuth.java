// Stand-in for Firebase Authentication (firebase-auth is not served, and no sign-in service can be reached here).
// It signs in locally with the e-mail and password given: the user's uid and id token are derived from them.
// Nothing is sent anywhere. Called members only.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FirebaseAuth {
    private static FirebaseAuth instance;
    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    /** The language of the e-mails Firebase would send; none is sent here. */
    public void setLanguageCode(String languageCode) {
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        if (email == null || email.trim().isEmpty() || password == null || password.isEmpty()) {
            return Tasks.forException(new IllegalArgumentException("Given String is empty or null"));
        }
        String uid = digest("uid:" + email.trim().toLowerCase()).substring(0, 28);
        currentUser = new FirebaseUser(uid, email.trim(), digest("token:" + email.trim().toLowerCase() + ":" + password));
        return Tasks.forResult(new AuthResult(currentUser));
    }

    /** Signs in locally with a provider's id token; the uid is derived from it. Without a token it fails. */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        if (credential == null || credential.idToken == null || credential.idToken.isEmpty()) {
            return Tasks.forException(new IllegalArgumentException("Must specify an idToken or an accessToken."));
        }
        String uid = digest(credential.provider + ":" + credential.idToken).substring(0, 28);
        currentUser = new FirebaseUser(uid, null, digest("token:" + credential.idToken));
        return Tasks.forResult(new AuthResult(currentUser));
    }

    /** The result of a sign-in that runs in a browser or another app; none does here, so there is none. */
    public Task<AuthResult> getPendingAuthResult() {
        return null;
    }

    /** Sends nothing: there is no mail service here. */
    public Task<Void> sendPasswordResetEmail(String email) {
        if (email == null || email.trim().isEmpty()) {
            return Tasks.forException(new IllegalArgumentException("Given String is empty or null"));
        }
        return Tasks.forResult(null);
    }

    public void signOut() {
        currentUser = null;
    }

    static String digest(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
