package com.solvonex.memasik.activity;

import android.content.Intent;
import android.widget.EditText;

import com.solvonex.memasik.R;
import com.solvonex.memasik.StartApp;
import com.solvonex.memasik.stub.server.MemasikServer;

import org.robolectric.Robolectric;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/** What the account screens' tests share: the sign-in they start from and the server's view. */
abstract class AccountTestBase {

    /** Signs in through the sign-in screen as its callers start it; other screens' tests start signed in this way. */
    static SignInActivity signIn(Intent intent, String email) throws InterruptedException {
        return signIn(intent, email, "secret");
    }

    static SignInActivity signIn(Intent intent, String email, String password) throws InterruptedException {
        MemasikServer.start();
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, intent).setup().get();
        ((EditText) signIn.findViewById(R.id.sign_in_email)).setText(email);
        ((EditText) signIn.findViewById(R.id.sign_in_password)).setText(password);
        signIn.findViewById(R.id.sign_in_button).performClick();
        StartApp.settle();
        return signIn;
    }

    /** The launcher's first start: the editor it opens makes the guest account. */
    static void firstStart() throws InterruptedException {
        MemasikServer.start();
        Robolectric.buildActivity(NewNavigationActivity.class).setup();
        Robolectric.buildActivity(DrawActivity.class).setup();
        StartApp.settle();
    }

    /** The account as the server holds it. */
    static String me(String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("memasik.server") + "/account/me").openConnection();
        connection.setRequestProperty("Authorization", token);
        try (InputStream in = connection.getInputStream()) {
            return new Scanner(in).useDelimiter("\\A").next();
        }
    }
}
