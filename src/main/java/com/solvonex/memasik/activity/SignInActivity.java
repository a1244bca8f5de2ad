/*
 * Signs an existing user in by e-mail and password, then ties the Firebase identity to the app's
 * own account on the server. A tap on the sign-in button checks both fields and makes sure an
 * account token is stored in prefs, creating an account through the request manager if there is
 * none. It then signs in with Firebase, fetches a fresh Firebase ID token and sends it with the
 * account token to register, whose reply goes to SignInSuccessListener or SignInErrorListener. The
 * screen also sends password-reset e-mails and builds the legal notice with two tappable links.
 */
package com.solvonex.memasik.activity;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GetTokenResult;
import com.google.gson.Gson;
import com.solvonex.memasik.R;
import com.solvonex.memasik.api.LogErrorListener;
import com.solvonex.memasik.api.LogResponseListener;
import com.solvonex.memasik.api.response.AccountResponse;

import app.api.mapper.AppResources;
import app.api.mapper.Dialogs;
import app.api.mapper.LocaleUtils;
import app.api.mapper.NetworkErrorHandler;
import storage.AppPreferences;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Signs the user in with e-mail and password through Firebase Auth.
 */
public class SignInActivity extends BaseActivity {
    private EditText emailField;
    private EditText passwordField;
    private View forgotPasswordView;
    private View signInButton;
    private TextView descriptionView;
    private View backButtonView;
    private FirebaseAuth auth;

    /**
     * Shared with SignInSuccessListener, which stores the registered account here; the stored
     * account's token decides whether a tap must first create an account.
     */
    AppPreferences prefs = new AppPreferences(this);

    public static final boolean isValidEmail(String email) {
        Pattern pattern = Pattern.compile("^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
        Matcher matcher = pattern.matcher(email);
        return !TextUtils.isEmpty(email) && matcher.matches();
    }

    private static void onRestoreDialogResult(Boolean result) {
    }

    /**
     * Only a successful reset request shows the instructions dialog; the dialog's answer is handed
     * to onRestoreDialogResult.
     */
    private void onPasswordResetSent(Task<Void> task) {
        if (task.isSuccessful()) Dialogs.showMessageDialog(this, getResources().getString(R.string.Restore_password_instructions), result -> onRestoreDialogResult(result), false);
    }

    /**
     * Reached when the ID-token fetch fails after a successful Firebase sign-in; it only clears
     * the progress overlay so the form can be used again.
     */
    private void onSignInFailed(Exception e) {
        hideProgress();
    }

    /**
     * Expects an account token already in prefs, which the tap handler ensures by creating an
     * account first; both listeners hide the progress overlay when the request ends.
     */
    private void registerAccount(GetTokenResult user) {
        getRequestManager().register(prefs.getAccount().getToken(), user.getToken(), new SignInSuccessListener(this), new SignInErrorListener(this));
    }

    private void onSignInComplete(Task<AuthResult> task) {
        if (task.isSuccessful()) {
            // getIdToken(true) makes Firebase refresh the token instead of returning a cached one.
            auth.getCurrentUser()
                    .getIdToken(true)
                    .addOnSuccessListener(result -> registerAccount(result))
                    .addOnFailureListener(exception -> onSignInFailed(exception));
        } else {
            Toast.makeText(this, "Login failed: " + task.getException().getMessage(), Toast.LENGTH_SHORT).show();
            hideProgress();
        }
    }

    /**
     * The field texts are passed untrimmed, and the completion listener is bound to this activity,
     * so the Task API drops it when the activity stops.
     */
    private void signIn() {
        auth.signInWithEmailAndPassword(emailField.getText().toString(), passwordField.getText().toString())
                .addOnCompleteListener(this, task -> onSignInComplete(task));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);
        firebaseAnalytics.logEvent("sign_in_view", new Bundle());

        emailField = (EditText) findViewById(R.id.sign_in_email);
        passwordField = (EditText) findViewById(R.id.sign_in_password);
        forgotPasswordView = findViewById(R.id.sign_in_forgot_password);
        signInButton = findViewById(R.id.sign_in_button);
        descriptionView = (TextView) findViewById(R.id.tv_description);
        backButtonView = findViewById(R.id.iv_back);

        auth = FirebaseAuth.getInstance();
        // Firebase writes the e-mails it sends, such as the password-reset message below, in this
        // language.
        auth.setLanguageCode(Locale.getDefault().getLanguage());

        setupProgress((RelativeLayout) findViewById(R.id.sign_in_root_view));

        // The checks stop at the first problem, so an invalid e-mail is reported even when the
        // password is also empty.
        signInButton.setOnClickListener(view -> {
            if (!isValidEmail(emailField.getText().toString())) {
                Toast.makeText(SignInActivity.this, getResources().getString(R.string.please_enter_valid_email), Toast.LENGTH_LONG).show();
            } else if (passwordField.getText().toString().isEmpty()) {
                Toast.makeText(SignInActivity.this, getResources().getString(R.string.The_password_shouldnt_be), Toast.LENGTH_LONG).show();
            } else {
                showProgress(1);
                // An account token is needed before registering, so create the account first if there is none
                if (prefs.getAccount().getToken() != null) signIn();
                else getRequestManager().createAccount(new LogResponseListener() {
                    @Override
                    public void response(String body) {
                        // The create-account reply body is the account itself; saving it before
                        // signIn() means registerAccount later finds a token.
                        AccountResponse accountResponse = new Gson().fromJson(body, AccountResponse.class);
                        prefs.setAccount(accountResponse);
                        signIn();
                    }
                }, LocaleUtils.getLanguage2(), LocaleUtils.getCountry2(), new LogErrorListener() {

                    @Override
                    protected void onResponse(VolleyError error) {
                        // The Firebase sign-in never starts on this path, so the overlay is
                        // cleared here.
                        NetworkErrorHandler.showErrorToast(SignInActivity.this, error);
                        hideProgress();
                    }
                });
            }

        });

        backButtonView.setOnClickListener(view -> onBackPressed());

        forgotPasswordView.setOnClickListener(view -> {
            if (isValidEmail(emailField.getText().toString())) {
                // Uses the default FirebaseAuth instance, the same one held in auth, so the
                // language code set above applies.
                FirebaseAuth.getInstance().sendPasswordResetEmail(emailField.getText().toString()).addOnCompleteListener(task -> onPasswordResetSent(task));

            } else
                Toast.makeText(SignInActivity.this, getResources().getString(R.string.please_enter_valid_email), Toast.LENGTH_LONG).show();
        });

        // Four resource strings joined by single spaces, with a closing period; the span offsets
        // below depend on exactly this layout.
        SpannableString spannableString = new SpannableString(getString(R.string.by_clicking_sign_in) + " " + getString(R.string.terms_of_use) + " " + getString(R.string.and_the) + " " + getString(R.string.Privacy_Policy) + ".");

        // Underline and link the terms of use and the privacy policy parts of the text
        int startOfText1 = getString(R.string.by_clicking_sign_in).length() + 1;
        // With a 20-character intro, the terms text starts at 21 (after one space) and, if it is
        // 12 characters long, ends at 33, exclusive.
        int endOfText1 = startOfText1 + getString(R.string.terms_of_use).length();
        spannableString.setSpan(new UnderlineSpan(), startOfText1, endOfText1, 0);
        // This ClickableSpan reacts to taps only because of the LinkMovementMethod set on the view
        // below.
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                AppResources.openInBrowser(SignInActivity.this, "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/PrivacyTerms%2Fterms%2019.05.21.html?alt=media&token=YOUR_TERMS_TOKEN");
            }
        }, startOfText1, endOfText1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Skips the spaces before and after the connecting phrase: with the terms ending at 33 and
        // a 7-character phrase, the policy text starts at 33 + 7 + 2 = 42.
        int startOfText2 = endOfText1 + getString(R.string.and_the).length() + 2;
        int endOfText2 = startOfText2 + getString(R.string.Privacy_Policy).length();
        spannableString.setSpan(new UnderlineSpan(), startOfText2, endOfText2, 0);
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                AppResources.openInBrowser(SignInActivity.this, "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/privacy%20policy%2019.05.21.html?alt=media&token=YOUR_PRIVACY_TOKEN");
            }
        }, startOfText2, endOfText2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Without this movement method the clickable spans would still be drawn but would ignore
        // taps.
        descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
        descriptionView.setText(spannableString);
        descriptionView.setLinkTextColor(getResources().getColor(R.color.full_gray));
    }
}
