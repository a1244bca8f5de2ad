package com.solvonex.memasik.activity;

import android.content.Intent;
import android.widget.EditText;

import com.solvonex.memasik.R;
import com.solvonex.memasik.StartApp;
import com.solvonex.memasik.stub.server.MemasikServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import storage.PreferenceStore;

/** What the account screens' tests share: a clean store, the sign-in they start from, the server's view. */
abstract class AccountTestBase {

    /**
     * AppPreferences keeps its store and cache in static fields, which outlive a test's
     * application: each test of these screens starts and leaves with none.
     */
    @Before
    @After
    public void freshPreferences() throws Exception {
        for (String name : new String[]{"preferences", "cache"}) {
            Field field = PreferenceStore.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** Signs in through the sign-in screen as its callers start it; other screens' tests start signed in this way. */
    static SignInActivity signIn(Intent intent, String email) throws InterruptedException {
        MemasikServer.start();
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, intent).setup().get();
        ((EditText) signIn.findViewById(R.id.sign_in_email)).setText(email);
        ((EditText) signIn.findViewById(R.id.sign_in_password)).setText("secret");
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
