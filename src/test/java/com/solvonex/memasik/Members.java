package com.solvonex.memasik;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvonex.memasik.api.response.AccountResponse;
import com.solvonex.memasik.stub.server.MemasikServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.robolectric.RuntimeEnvironment;

import storage.AppPreferences;

/** Signed-in accounts on the backend stand-in, made the way the server makes them, for the social tests. */
public final class Members {

    private Members() {
    }

    /** A new account with the nickname (a number added while it is taken), registered through sign-in (so activated). */
    public static AccountResponse signedUp(String nickname) throws Exception {
        MemasikServer.start();
        AccountResponse account = new Gson().fromJson(call("POST", "/account/create", null, "{\"language\":\"en\",\"country\":\"US\"}"), AccountResponse.class);
        // The stand-in lives as long as the JVM, so another test may hold the name already.
        String name = nickname;
        for (int i = 2; call("GET", "/account/nickname/check/" + name, account.getToken(), null).contains("taken"); i++) name = nickname + i;
        // The signed-in user's account is its own, apart from the guest account that registers it.
        account = new Gson().fromJson(JsonParser.parseString(call("POST", "/account/register/firebase/uid-" + name, account.getToken(), ""))
                .getAsJsonObject().get("account"), AccountResponse.class);
        return new Gson().fromJson(call("PUT", "/account/update", account.getToken(), "{\"nickname\":\"" + name + "\"}"), AccountResponse.class);
    }

    /** A new signed-up account that the app holds as its own, in preferences that start empty. */
    public static AccountResponse me(String nickname) throws Exception {
        forget();
        AccountResponse account = signedUp(nickname);
        new AppPreferences(RuntimeEnvironment.getApplication()).setAccount(account);
        return account;
    }

    /** A meme post of the account; answers the post as the server returns it. */
    public static JsonObject post(AccountResponse author, String text) throws Exception {
        return JsonParser.parseString(call("POST", "/api/v4/posts", author.getToken(), "{\"kind\":\"meme\",\"language\":\"en\",\"text\":\"" + text
                + "\",\"attachments\":[{\"type\":\"image\",\"src\":\"/seed/red.png\"}]}")).getAsJsonObject();
    }

    /** Empties the app's preferences, which stay in static fields from one test to the next. */
    public static void forget() {
        new storage.PreferenceStore(RuntimeEnvironment.getApplication()) {
            {
                getPreferences().edit().clear().commit();
                preferences = null;
                cache = null;
            }
        };
    }

    /** Sets the account's coins and level on the stand-in, which no call grants without a store. */
    public static void grant(AccountResponse account, float cash, int rank) throws Exception {
        Object stored = ((java.util.Map<?, ?>) backend("accounts")).get(account.getId());
        for (String[] field : new String[][]{{"cash", String.valueOf(cash)}, {"rank", String.valueOf(rank)}}) {
            java.lang.reflect.Field f = stored.getClass().getDeclaredField(field[0]);
            f.setAccessible(true);
            if (f.getType() == float.class) f.setFloat(stored, cash);
            else f.setInt(stored, rank);
        }
    }

    /** A field of the running backend stand-in, for what only a store or the clock would set. */
    public static Object backend(String field) throws Exception {
        java.lang.reflect.Field running = MemasikServer.class.getDeclaredField("running");
        java.lang.reflect.Field backend = MemasikServer.class.getDeclaredField("backend");
        running.setAccessible(true);
        backend.setAccessible(true);
        java.lang.reflect.Field wanted = backend.getType().getDeclaredField(field);
        wanted.setAccessible(true);
        return wanted.get(backend.get(running.get(null)));
    }

    /** What start opens while the stand-in can't be reached (nothing listens on port 9), once its requests have failed. */
    public static <T> T offline(java.util.concurrent.Callable<T> start) throws Exception {
        String server = System.getProperty(MemasikServer.PROPERTY);
        System.setProperty(MemasikServer.PROPERTY, "http://127.0.0.1:9");
        try {
            T opened = start.call();
            StartApp.settle();
            return opened;
        } finally {
            System.setProperty(MemasikServer.PROPERTY, server);
        }
    }

    /** One call to the stand-in, as another device would make it; answers the body. */
    public static String call(String method, String path, String token, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty(MemasikServer.PROPERTY) + path).openConnection();
        connection.setRequestMethod(method);
        if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            return bytes.toString("UTF-8");
        }
    }
}
