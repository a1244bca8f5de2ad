package com.solvonex.memasik.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvonex.memasik.Members;
import com.solvonex.memasik.R;
import com.solvonex.memasik.StartApp;
import com.solvonex.memasik.adapter.BindAdapter;
import com.solvonex.memasik.api.response.AccountResponse;
import com.solvonex.memasik.api.response.Comment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A post's details, opened the way the wall opens them (extra post_id). */
@RunWith(RobolectricTestRunner.class)
public class PostDetailsActivityTest {

    @Test
    public void showsTheCommentsAndAddingOneReachesTheServer() throws Exception {
        Members.me("erin");
        AccountResponse frank = Members.signedUp("frank");
        JsonObject post = Members.post(frank, "frank's meme");
        String path = "/api/v4/posts/" + post.get("id").getAsString();
        Members.call("POST", path + "/comments", frank.getToken(), "{\"text\":\"first!\"}");

        PostDetailsActivity activity = Robolectric.buildActivity(PostDetailsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PostDetailsActivity.class).putExtra("post_id", post.get("idOld").getAsInt())).setup().get();
        StartApp.settle();
        RecyclerView list = activity.findViewById(R.id.rv_post_details);
        java.util.List<Object> rows = ((BindAdapter) list.getAdapter()).getList();
        assertEquals("first!", ((Comment) rows.get(1)).getText());

        ((EditText) activity.findViewById(R.id.et_comment)).setText("second");
        activity.findViewById(R.id.iv_send_comment).performClick();
        StartApp.settle();

        JsonObject stored = JsonParser.parseString(Members.call("GET", path, frank.getToken(), null)).getAsJsonObject();
        assertEquals("second", stored.getAsJsonArray("comments").get(1).getAsJsonObject().get("text").getAsString());
        assertEquals("second", ((Comment) ((BindAdapter) list.getAdapter()).getList().get(2)).getText());
    }
}
