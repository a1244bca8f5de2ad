/*
 * Covers three ways of signing in, each against MemasikServer: email and password, the Google
 * button, and the registration deep link. AccountTestBase supplies signIn and me. Each flow opens
 * the screen that starts sign-in, reads the intent it launched for a result, runs or answers that
 * activity, and hands RESULT_OK back by hand so the launching screen reacts as it would on return.
 * Success is judged by the account AppPreferences holds afterwards and by what the server reports
 * for its token. Refusals are judged by the latest toast or dialog and by the sign-in screen
 * staying open. Signing in twice as the same identity must give the same account id.
 */
package com.solvonex.memasik.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.SignInConfiguration;
import com.solvonex.memasik.Members;
import com.solvonex.memasik.R;
import com.solvonex.memasik.StartApp;
import com.solvonex.memasik.adapter.NavigationAdapter;
import com.solvonex.memasik.fragment.HostFragment;
import com.solvonex.memasik.fragment.ProfileFragment;
import com.solvonex.memasik.stub.server.MemasikServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import androidx.viewpager.widget.ViewPager;

import java.util.Base64;

import storage.AppPreferences;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignInTest extends AccountTestBase {

    @Test
    public void signingInFromTheLoginPageRegistersTheAccountAndShowsTheProfileTab() throws Exception {
        MemasikServer.start();
        new AppPreferences(RuntimeEnvironment.getApplication()).markFirstOpenDone();
        NewNavigationActivity nav = Robolectric.buildActivity(NewNavigationActivity.class).setup().get();
        StartApp.settle();
        // The sign-in link is a clickable span inside the text, so the span under the first
        // character gets its onClick called, as a tap would trigger it.
        TextView link = nav.findViewById(R.id.sign_in_button);
        ((Spanned) link.getText()).getSpans(0, 1, ClickableSpan.class)[0].onClick(link);
        ShadowActivity.IntentForResult started = shadowOf(nav).getNextStartedActivityForResult();
        assertEquals(SignInActivity.class.getName(), started.intent.getComponent().getClassName());

        // signIn returns the sign-in activity. Its finishing, together with the stored firebase
        // uid below, shows the account was made and the screen closed itself.
        assertTrue(signIn(started.intent, "ann@example.org").isFinishing());
        assertNotNull(new AppPreferences(RuntimeEnvironment.getApplication()).getAccount().getFirebase_uid());

        // RESULT_OK is handed back to the launcher the way the system would deliver it once the
        // sign-in screen closes.
        shadowOf(nav).receiveResult(started.intent, Activity.RESULT_OK, null);
        StartApp.settle();
        nav.findViewById(R.id.navigation_profile_layout).performClick();
        StartApp.settle();
        ViewPager pager = nav.findViewById(R.id.navigation_view_pager);
        // The tab on screen is the adapter item at the pager's current index. The fragment it
        // hosts sits in its child fragment manager.
        HostFragment tab = (HostFragment) ((NavigationAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
        assertTrue(tab.getChildFragmentManager().findFragmentById(R.id.hosted_fragment) instanceof ProfileFragment);
    }

    /** Signs in with the launcher's Google button as Google account g1, its id token issued at the given second. */
    private static void signInWithGoogle(int issuedAt) throws Exception {
        MemasikServer.start();
        new AppPreferences(RuntimeEnvironment.getApplication()).markFirstOpenDone();
        NewNavigationActivity nav = Robolectric.buildActivity(NewNavigationActivity.class).setup().get();
        StartApp.settle();
        nav.findViewById(R.id.sign_in_register).performClick();
        ShadowActivity.IntentForResult started = shadowOf(nav).getNextStartedActivityForResult();
        // As Google Play services answers: an id token (a JWT) only when the options ask for one (zab and zba are
        // play-services' own from-JSON factory and options getter, under their shipped names).
        GoogleSignInOptions asked = ((SignInConfiguration) started.intent.getBundleExtra("config").getParcelable("config")).zba();
        // The claims carry sub g1, an audience equal to the server client id the app asked for,
        // and the given issue time. Two calls therefore differ only in iat.
        String claims = "{\"sub\":\"g1\",\"aud\":\"" + asked.getServerClientId() + "\",\"iat\":" + issuedAt + "}";
        // The id token is three parts joined by dots: header, claims and signature. The claims
        // part is base64url without padding, as JWTs use. When no id token is requested, the JSON
        // closes without tokenId.
        GoogleSignInAccount account = GoogleSignInAccount.zab("{\"id\":\"g1\",\"email\":\"gina@example.org\",\"expirationTime\":\"4102444800\",\"obfuscatedIdentifier\":\"g1\",\"grantedScopes\":[]"
                + (asked.isIdTokenRequested() ? ",\"tokenId\":\"e30." + Base64.getUrlEncoder().withoutPadding().encodeToString(claims.getBytes()) + ".sig\"}" : "}"));
        // Google's answer reaches the launcher as its activity result, with the account in the
        // googleSignInAccount extra.
        shadowOf(nav).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
        StartApp.settle();
    }

    @Test
    public void theGoogleButtonSignsInWithTheAccountThatGoogleAnswers() throws Exception {
        signInWithGoogle(1);
        // The server record behind the stored token must carry a firebase_uid.
        assertTrue(me(new AppPreferences(RuntimeEnvironment.getApplication()).getAccount().getToken()).contains("\"firebase_uid\":\""));
    }

    @Test
    public void theSameGoogleAccountWithANewlyIssuedTokenSignsBackIntoTheSameAccount() throws Exception {
        signInWithGoogle(1);
        int account = new AppPreferences(RuntimeEnvironment.getApplication()).getAccount().getId();
        // Members.forget drops what the first sign-in left before the second one runs.
        Members.forget();
        signInWithGoogle(2);
        // The id is the same even though the second id token has a different iat, so the account
        // follows the Google identity, not the token string.
        assertEquals(account, new AppPreferences(RuntimeEnvironment.getApplication()).getAccount().getId());
    }

    @Test
    public void theRegistrationDeepLinkSignsInAndGoesBackSignedIn() throws Exception {
        MemasikServer.start();
        new AppPreferences(RuntimeEnvironment.getApplication()).markFirstOpenDone();
        // A view intent carrying the registration URI is how the deep link reaches the launcher.
        NewNavigationActivity nav = Robolectric.buildActivity(NewNavigationActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("memasik://open/registration"))).setup().get();
        ShadowActivity.IntentForResult host;
        // The launcher may start other intents first, so the loop waits for the single-fragment
        // host started for a result.
        do host = shadowOf(nav).getNextStartedActivityForResult();
        while (host.intent.getComponent() == null || !SingleFragmentActivity.class.getName().equals(host.intent.getComponent().getClassName()));
        assertEquals(4, host.requestCode);
        Activity login = Robolectric.buildActivity(SingleFragmentActivity.class, host.intent).setup().get();
        // The host's login page carries the same sign-in link span as the launcher.
        TextView link = login.findViewById(R.id.sign_in_button);
        ((Spanned) link.getText()).getSpans(0, 1, ClickableSpan.class)[0].onClick(link);
        ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        signIn(started.intent, "deeplink@example.org");
        // Only once the sign-in result reaches the host does it finish, passing RESULT_OK on.
        shadowOf(login).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    }

    @Test
    public void aMalformedEmailIsRefusedBeforeAnyAccountIsMade() throws Exception {
        // A bare Intent is enough to open the sign-in screen, and the address has no dot in its
        // domain.
        SignInActivity signIn = signIn(new Intent(), "ann@example");
        assertEquals(signIn.getString(R.string.please_enter_valid_email), ShadowToast.getTextOfLatestToast());
        // No stored token shows that no account was made.
        assertNull(new AppPreferences(RuntimeEnvironment.getApplication()).getAccount().getToken());
        assertFalse(signIn.isFinishing());
    }

    @Test
    public void aWrongPasswordIsRefusedAndTheRightOneSignsBackIntoTheSameAccount() throws Exception {
        signIn(new Intent(), "again@example.org");
        int account = new AppPreferences(RuntimeEnvironment.getApplication()).getAccount().getId();
        Members.forget();
        // The three-argument signIn sends the given password. The two-argument form signs back
        // into this account below, so it uses the password the account was made with.
        SignInActivity wrong = signIn(new Intent(), "again@example.org", "guess");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Login failed"));
        assertFalse(wrong.isFinishing());
        assertTrue(signIn(new Intent(), "again@example.org").isFinishing());
        assertEquals(account, new AppPreferences(RuntimeEnvironment.getApplication()).getAccount().getId());
    }

    @Test
    public void forgottenPasswordSendsTheResetAndSaysSo() throws Exception {
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        ((EditText) signIn.findViewById(R.id.sign_in_email)).setText("ann@example.org");
        signIn.findViewById(R.id.sign_in_forgot_password).performClick();
        StartApp.settle();
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.ok_dialog_description);
        // The reset is confirmed by a dialog whose description is the restore instructions, shown
        // once the request settles.
        assertEquals(signIn.getString(R.string.Restore_password_instructions), message.getText().toString());
    }
}
