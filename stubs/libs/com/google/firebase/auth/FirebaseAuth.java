// Stand-in for Firebase Authentication (firebase-auth is not served, and no sign-in service can be reached here).
// It signs in locally: the first sign-in with an e-mail sets its password, a later one with another password is
// refused. The user's uid and id token are derived from the e-mail (or the Google account) alone. Nothing is sent
// anywhere. Called members only.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseAuth {
    private static FirebaseAuth instance;
    private FirebaseUser currentUser;
    private final Map<String, String> passwords = new HashMap<>();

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
        String key = email.trim().toLowerCase();
        if (!passwords.computeIfAbsent(key, k -> password).equals(password)) {
            return Tasks.forException(new IllegalArgumentException("The password is wrong for this e-mail"));
        }
        return signedIn(digest("uid:" + key).substring(0, 28), email.trim());
    }

    /** Signs in locally with a provider's id token; the uid is derived from the account it names. Without a token it fails. */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        if (credential == null || credential.idToken == null || credential.idToken.isEmpty()) {
            return Tasks.forException(new IllegalArgumentException("Must specify an idToken or an accessToken."));
        }
        return signedIn(digest(credential.provider + ":" + subject(credential.idToken)).substring(0, 28), null);
    }

    /** The sub claim of a JWT-shaped token, the same in every token issued for the account; else the token itself. */
    private static String subject(String idToken) {
        String[] parts = idToken.split("\\.");
        if (parts.length == 3) {
            try {
                String sub = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).optString("sub");
                if (!sub.isEmpty()) return sub;
            } catch (IllegalArgumentException | JSONException e) {
                // Not a JWT: the token itself names the account.
            }
        }
        return idToken;
    }

    /** The id token stands for the user alone. */
    private Task<AuthResult> signedIn(String uid, String email) {
        currentUser = new FirebaseUser(uid, email, digest("token:" + uid));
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
