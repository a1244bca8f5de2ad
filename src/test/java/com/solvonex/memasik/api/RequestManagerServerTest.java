/*
 * Sends RequestManager's account and post requests to MemasikServer, started once for the whole
 * class in the same process, and checks the parsed answers and error codes. Answers arrive through
 * listener callbacks, so each call gets a Result that keeps either the answer or the error with
 * its code, and await polls through StartApp.waitFor until one of them is set. Every test first
 * makes its own account with newAccount, and that account's token and id go into the calls that
 * follow.
 */
package com.solvonex.memasik.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.solvonex.memasik.StartApp;
import com.solvonex.memasik.api.response.AccountResponse;
import com.solvonex.memasik.api.response.Post;
import com.solvonex.memasik.api.response.PostNRequest;
import com.solvonex.memasik.api.response.PostNRequestAttachments;
import com.solvonex.memasik.api.response.PostsResponseN;
import com.solvonex.memasik.stub.server.MemasikServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.List;

import mapper.PostResponseParser;

/** Jobs through RequestManager against the backend stand-in, started in-process. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RequestManagerServerTest {

    @BeforeClass
    public static void startServer() {
        // @BeforeClass runs once before any test, so all tests talk to one server and share its
        // stored data.
        MemasikServer.start();
    }

    /** What a listener got: the answer, or the error code. */
    static final class Result<T> extends LogListener<T> {
        /**
         * Set by response; await treats either a non-null answer or a non-null code as done.
         */
        T answer;
        String code;
        VolleyError error;

        Result(Class<T> type) {
            super(type);
        }

        @Override
        public void response(T response) {
            answer = response;
        }

        @Override
        public void error(VolleyError error, String code) {
            // Both the error and its code are kept, so a test can read further fields of the error
            // through LogListener.getErrorInt and getErrorString.
            this.error = error;
            this.code = code;
        }

        Result<T> await() throws InterruptedException {
            StartApp.waitFor("an answer", () -> answer != null || code != null);
            return this;
        }
    }

    private static RequestManager requests() {
        return RequestManager.getInstance(RuntimeEnvironment.getApplication());
    }

    private static AccountResponse newAccount() throws InterruptedException {
        // A one-element array lets the anonymous listeners store the body, since local variables
        // they capture must be effectively final.
        String[] body = new String[1];
        requests().createAccount(new LogResponseListener() {
            @Override
            public void response(String response) {
                body[0] = response;
            }
        }, "en", "US", new LogErrorListener() {
            @Override
            protected void onResponse(VolleyError error) {
                // On an error an empty body is stored, so the wait below still ends.
                body[0] = "";
            }
        });
        StartApp.waitFor("the new account", () -> body[0] != null);
        // The raw JSON body is parsed with Gson; a usable account must carry a token.
        AccountResponse account = new Gson().fromJson(body[0], AccountResponse.class);
        assertNotNull(account.getToken());
        return account;
    }

    private static PostNRequest meme(String text) {
        // Builds an English meme post for the US with the tag "cats" and a single image
        // attachment; only the text differs between calls.
        PostNRequest post = new PostNRequest();
        post.setKind("meme");
        post.setLanguage("en");
        post.setCountry("US");
        post.setText(text);
        post.setTags(Collections.singletonList("cats"));
        post.setAttachments(Collections.singletonList(new PostNRequestAttachments("image", "https://images.example/profile-images/1", null, null)));
        return post;
    }

    @Test
    public void nicknameSetIsReadBack() throws Exception {
        AccountResponse account = newAccount();
        AccountResponse change = new AccountResponse();
        change.setNickname("pixelcat");
        Result<AccountResponse> updated = new Result<>(AccountResponse.class);
        // The update body carries only the nickname; the answer already holds the new value, and a
        // separate read by account id confirms it was stored.
        requests().updateAccount(account.getToken(), change, updated);
        assertEquals("pixelcat", updated.await().answer.getNickname());

        Result<AccountResponse> read = new Result<>(AccountResponse.class);
        requests().getAccountDetails(account.getId(), account.getToken(), read);
        assertEquals("pixelcat", read.await().answer.getNickname());
    }

    @Test
    public void postShowsInAnotherAccountsNewFeed() throws Exception {
        AccountResponse author = newAccount();
        AccountResponse change = new AccountResponse();
        change.setNickname("author1");
        Result<AccountResponse> named = new Result<>(AccountResponse.class);
        requests().updateAccount(author.getToken(), change, named);
        named.await();
        Result<String> created = new Result<>(String.class);
        // The false argument posts without paying, the counterpart of the paid call at the end of
        // the limit test.
        requests().createPost(author.getToken(), meme("first meme"), false, created);
        assertNotNull(created.await().answer);

        // A second, fresh account reads the new feed, so the post must reach accounts other than
        // its author.
        AccountResponse reader = newAccount();
        Result<PostsResponseN> feed = new Result<>(PostsResponseN.class);
        requests().newPosts(reader.getToken(), 0, 20, 0, "en", feed);
        // PostResponseParser, built with the reader's id, turns the raw feed answer into Post
        // objects; the newest post is expected at index 0.
        List<Post> posts = new PostResponseParser(reader.getId()).toPostsResponse(feed.await().answer).getPosts();
        assertEquals("first meme", posts.get(0).getDescription());
        assertEquals("author1", posts.get(0).getAccount().getNickname());
        assertEquals(author.getId(), posts.get(0).getAccount().getId());
    }

    @Test
    public void postingPastTheHourlyLimitAsksForCoins() throws Exception {
        AccountResponse account = newAccount();
        // Two posts in a row go through for a fresh account.
        for (int i = 0; i < 2; i++) {
            Result<String> created = new Result<>(String.class);
            requests().createPost(account.getToken(), meme("meme " + i), false, created);
            assertNotNull(created.await().answer);
        }
        Result<String> limited = new Result<>(String.class);
        // The third post within the same hour is refused with the code hourly_posting_limit.
        requests().createPost(account.getToken(), meme("one more"), false, limited);
        assertEquals("hourly_posting_limit", limited.await().code);
        // The error also says how many coins would buy the extra post, 10, and holds a waitUntil
        // value for when the limit ends.
        assertEquals(10, LogListener.getErrorInt(limited.error, "need"));
        assertNotNull(LogListener.getErrorString(limited.error, "waitUntil"));

        // Paying for it with no coins is refused as well.
        Result<String> paid = new Result<>(String.class);
        requests().createPost(account.getToken(), meme("one more"), true, paid);
        assertEquals("not_enough_memecoins", paid.await().code);
    }
}
