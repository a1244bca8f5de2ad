package com.solvonex.memasik.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.solvonex.memasik.R;
import com.solvonex.memasik.stub.server.MemasikServer;
import com.solvonex.memasik.view.drawing.CanvasView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import com.solvonex.memasik.StartApp;

/** The meme editor as NewNavigationActivity opens it. */
@RunWith(RobolectricTestRunner.class)
public class DrawActivityTest {

    @Test
    public void typingATextAndTappingNextWritesTheMemeToAFile() throws Exception {
        MemasikServer.start();
        ActivityController<DrawActivity> controller = Robolectric.buildActivity(DrawActivity.class, new Intent()).setup().visible();
        DrawActivity activity = controller.get();
        StartApp.settle();
        activity.findViewById(R.id.tap_to_type).performClick();
        CanvasView canvas = activity.findViewById(R.id.canvas_view);
        EditText text = canvas.getTextView();
        text.setText("hello meme");
        activity.findViewById(R.id.finish_writing).performClick();
        activity.findViewById(R.id.draw_main_done).performClick();
        Thread.sleep(1000);
        StartApp.settle();
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        File image = new File(next.getStringExtra("image"));
        assertTrue(image.length() > 0);
        assertTrue(next.getStringExtra("words").contains("hello meme"));
    }
}
