/*
 * Drives DrawActivity under Robolectric with clicks and synthetic touch events, then checks the
 * canvas items, saved preferences, started intents and result codes. The next helper types words,
 * taps done and returns the intent the editor starts. Other test classes can reuse it because it
 * is package-visible and static. The fingers helper builds multi-pointer events for the gesture
 * test. Only next and the shared-picture test start the stub server; the rest build the editor
 * without it. The main looper is idled, or StartApp waits on a condition, after each click whose
 * work is posted rather than run at once.
 */
package com.solvonex.memasik.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;

import com.jaredrummler.android.colorpicker.ColorPanelView;
import com.solvonex.memasik.R;
import com.solvonex.memasik.stub.server.MemasikServer;
import com.solvonex.memasik.view.drawing.CanvasView;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;

import app.editor.DoodleCanvasView;
import app.editor.StickerView;
import storage.AppPreferences;

import com.solvonex.memasik.StartApp;

/** The meme editor as NewNavigationActivity opens it. */
@RunWith(RobolectricTestRunner.class)
public class DrawActivityTest {

    /** Types the words in the editor and taps Next: the intent of the screen it opens. */
    static Intent next(String words) throws Exception {
        // The server is started before the activity is built, as AccountTestBase does before its
        // own screens.
        MemasikServer.start();
        // Calling visible() attaches the activity's window, so the canvas is laid out before
        // clicks and touches reach it.
        ActivityController<DrawActivity> controller = Robolectric.buildActivity(DrawActivity.class, new Intent()).setup().visible();
        DrawActivity activity = controller.get();
        StartApp.settle();
        // The text view is taken from the canvas only after tap_to_type. Before that tap, or after
        // the trash, getTextView can be null.
        activity.findViewById(R.id.tap_to_type).performClick();
        CanvasView canvas = activity.findViewById(R.id.canvas_view);
        EditText text = canvas.getTextView();
        text.setText(words);
        // finish_writing commits the typed text before draw_main_done is tapped. The message test
        // skips that step and taps done directly.
        activity.findViewById(R.id.finish_writing).performClick();
        activity.findViewById(R.id.draw_main_done).performClick();
        // The wait uses peekNextStartedActivity, which leaves the intent queued.
        // getNextStartedActivity on the next line then takes it off the queue.
        StartApp.waitFor("the editor to open its next screen", () -> Shadows.shadowOf(activity).peekNextStartedActivity() != null);
        return Shadows.shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void typingATextAndTappingNextWritesTheMemeToAFile() throws Exception {
        Intent next = next("hello meme");
        assertNotNull(next);
        // The "image" extra is a file path. A non-empty file shows that the meme was written
        // before the next screen opened.
        File image = new File(next.getStringExtra("image"));
        assertTrue(image.length() > 0);
        // The check uses contains rather than equals, so the "words" extra may hold more than the
        // typed text.
        assertTrue(next.getStringExtra("words").contains("hello meme"));
    }

    @Test
    public void aDoodleDrawnOnTheCanvasStaysAsASticker() throws Exception {
        // This editor is built without starting the stub server.
        DrawActivity activity = Robolectric.buildActivity(DrawActivity.class).setup().visible().get();
        activity.findViewById(R.id.doodle_small).performClick();
        // Idling runs whatever the doodle button posted, so the canvas is in doodle mode before
        // the touches arrive.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        CanvasView canvas = activity.findViewById(R.id.canvas_view);
        // Every event shares the down time t. Only the event times move forward, from t to t+400.
        long t = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        // The eight moves run from (30,25) at i=1 to (100,60) at i=8, in steps of 10 in x and 5 in
        // y, at times t+301 to t+308. The up event then lands on the last point.
        for (int i = 1; i <= 8; i++) {
            canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 300 + i, MotionEvent.ACTION_MOVE, 20 + 10 * i, 20 + 5 * i, 0));
        }
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, 100, 60, 0));
        // Tapping finish_doodle ends the stroke. The check expects the result to be the canvas's
        // selected view, as a DoodleCanvasView.
        activity.findViewById(R.id.finish_doodle).performClick();
        assertTrue(canvas.getSelectedView() instanceof DoodleCanvasView);
        assertFalse(canvas.hasNoItems());
    }

    @Test
    public void aThickStrokeKeepsItsEdgesWhenThePenIsThinnedBeforeDone() throws Exception {
        DrawActivity activity = Robolectric.buildActivity(DrawActivity.class).setup().visible().get();
        activity.findViewById(R.id.doodle_small).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        SeekBar pen = activity.findViewById(R.id.pen_size_seek);
        // The pen is set to 60 before drawing and to 2 after it. The stroke is horizontal, from x
        // 100 to 140 with y fixed at 100, so a sticker height of 60 shows the stroke kept the
        // width it was drawn with.
        pen.setProgress(60);
        CanvasView canvas = activity.findViewById(R.id.canvas_view);
        long t = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 140, 100, 0));
        pen.setProgress(2);
        activity.findViewById(R.id.finish_doodle).performClick();
        assertEquals(60, ((StickerView) canvas.getSelectedView()).getPicture().getBitmap().getHeight());
    }

    @Test
    public void twoFingersStillTurnTheStickerAfterTheFirstFingerIsLiftedAndPutDownAgain() throws Exception {
        DrawActivity activity = Robolectric.buildActivity(DrawActivity.class).setup().visible().get();
        activity.findViewById(R.id.doodle_small).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        CanvasView canvas = activity.findViewById(R.id.canvas_view);
        long t = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 60, 40, 0));
        activity.findViewById(R.id.finish_doodle).performClick();
        StickerView sticker = (StickerView) canvas.getSelectedView();
        // ACTION_POINTER_DOWN is 5 and ACTION_POINTER_INDEX_SHIFT is 8, so this value is 5 | 256 =
        // 261. That is a second finger going down at pointer index 1.
        int pointer1Down = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        // The sequence is as follows. Finger 0 goes down at (100,100), and finger 1 joins at
        // (200,100). A pointer-up with no index bits lifts index 0, which is finger 0. Finger 2
        // then goes down at (100,100) as the new index 1. Finally finger 2 moves to (150,20) while
        // finger 1 stays still, which turns the line between the fingers.
        canvas.dispatchTouchEvent(fingers(MotionEvent.ACTION_DOWN, new int[]{0}, 100, 100));
        canvas.dispatchTouchEvent(fingers(pointer1Down, new int[]{0, 1}, 100, 100, 200, 100));
        canvas.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_UP, new int[]{0, 1}, 100, 100, 200, 100));
        canvas.dispatchTouchEvent(fingers(pointer1Down, new int[]{1, 2}, 200, 100, 100, 100));
        canvas.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, new int[]{1, 2}, 200, 100, 150, 20));
        // A rotation of 0 within 0.1 degrees would mean the second pair of fingers was ignored.
        assertNotEquals(0f, sticker.getRotation(), 0.1f);
    }

    /** A touch event of the given fingers (ids), at x, y pairs in their order. */
    private static MotionEvent fingers(int action, int[] ids, float... xy) {
        // xy must hold two values per id, in the same order as ids. With fewer values, the loop
        // throws ArrayIndexOutOfBoundsException.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[ids.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ids.length];
        for (int i = 0; i < ids.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = ids[i];
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long t = SystemClock.uptimeMillis();
        // The down time and event time are both now. The remaining arguments are meta state 0,
        // button state 0, x and y precision 1, device 0, edge flags 0, source 0 and flags 0.
        return MotionEvent.obtain(t, t, action, ids.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void aColourSelectedInTheDoodlesPickerIsThePensColour() throws Exception {
        DrawActivity activity = Robolectric.buildActivity(DrawActivity.class).setup().visible().get();
        activity.findViewById(R.id.doodle_small).performClick();
        activity.findViewById(R.id.current_doodle_color_button).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // The picker is the most recent dialog shown after the idle, so the idle must come before
        // this lookup.
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // Child 1 of the picker's grid is its second swatch. The check later compares against that
        // swatch's own colour, not a fixed value.
        ColorPanelView second = ((ViewGroup) picker.findViewById(com.jaredrummler.android.colorpicker.R.id.gridView)).getChildAt(1)
                .findViewById(com.jaredrummler.android.colorpicker.R.id.cpv_color_panel_view);
        second.performClick();
        // The positive button confirms the choice. The idle that follows lets the editor save the
        // colour before AppPreferences is read.
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(second.getColor(), new AppPreferences(activity).getPickerColor());
    }

    @Test
    public void theTrashTakesTheSelectedTextOffTheCanvas() throws Exception {
        DrawActivity activity = Robolectric.buildActivity(DrawActivity.class).setup().visible().get();
        activity.findViewById(R.id.tap_to_type).performClick();
        CanvasView canvas = activity.findViewById(R.id.canvas_view);
        canvas.getTextView().setText("bye");
        activity.findViewById(R.id.finish_writing).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.drawing_trash).performClick();
        // A full second is idled after the trash tap so that any delayed removal has run. After
        // it, the canvas is empty and has no text view.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(canvas.hasNoItems());
        assertNull(canvas.getTextView());
    }

    @Test
    public void tappingTheWatermarkAsAGuestOpensTheSignIn() throws Exception {
        DrawActivity activity = Robolectric.buildActivity(DrawActivity.class).setup().visible().get();
        // No sign-in happens in this test, so the watermark tap is made as a guest. The check
        // expects SingleFragmentActivity with the "signIn" fragment extra.
        activity.findViewById(R.id.iv_watermark).performClick();
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(SingleFragmentActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("signIn", next.getStringExtra("fragment"));
    }

    @Test
    public void aMemeMadeForAMessageGoesBackToTheChatAsAFile() throws Exception {
        // With "create_meme_for_message" set, the done button is expected to finish the editor
        // with a result instead of starting a new screen.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DrawActivity.class).putExtra("create_meme_for_message", true);
        DrawActivity activity = Robolectric.buildActivity(DrawActivity.class, intent).setup().visible().get();
        activity.findViewById(R.id.tap_to_type).performClick();
        ((CanvasView) activity.findViewById(R.id.canvas_view)).getTextView().setText("for you");
        activity.findViewById(R.id.draw_main_done).performClick();
        // The wait ends once isFinishing turns true. The result intent's "image" extra is read
        // only after that.
        StartApp.waitFor("the editor to hand the meme back", activity::isFinishing);
        assertTrue(new File(Shadows.shadowOf(activity).getResultIntent().getStringExtra("image")).length() > 0);
    }

    @Test
    public void nextOnAnEmptyCanvasOnlySaysItIsEmpty() throws Exception {
        DrawActivity activity = Robolectric.buildActivity(DrawActivity.class).setup().visible().get();
        // The canvas holds nothing, so done is expected to show the empty-canvas toast and start
        // no activity.
        activity.findViewById(R.id.draw_main_done).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.The_canvas_is_empty), ShadowToast.getTextOfLatestToast());
        assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void backWithAMemeOnTheCanvasAsksBeforeLeaving() throws Exception {
        DrawActivity activity = Robolectric.buildActivity(DrawActivity.class).setup().visible().get();
        activity.findViewById(R.id.tap_to_type).performClick();
        ((CanvasView) activity.findViewById(R.id.canvas_view)).getTextView().setText("keep?");
        activity.findViewById(R.id.finish_writing).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // With text on the canvas, back must not finish the editor. Only the confirm button in the
        // dialog finishes it, and it then reports RESULT_CANCELED.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_dialog_ok).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(activity).getResultCode());
    }

    @Test
    public void aPictureSharedToTheAppGoesOnTheCanvasAndIsCropped() throws Exception {
        // start returns the port the stub server listens on. The picture's URL is built from that
        // port on 127.0.0.1.
        int port = MemasikServer.start();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DrawActivity.class)
                .putExtra("image", "http://127.0.0.1:" + port + "/seed/red.png");
        DrawActivity activity = Robolectric.buildActivity(DrawActivity.class, intent).setup().visible().get();
        CanvasView canvas = activity.findViewById(R.id.canvas_view);
        StartApp.waitFor("the picture on the canvas", () -> canvas.getSelectedView() != null);
        StickerView picture = (StickerView) canvas.getSelectedView();
        assertEquals("template", picture.getType());
        // The bitmap object is kept so the later wait can notice when the crop replaces it,
        // comparing by identity.
        Bitmap before = picture.getPicture().getBitmap();

        activity.findViewById(R.id.iv_crop).performClick();
        StartApp.waitFor("the cropper to open", () -> Shadows.shadowOf(activity).peekNextStartedActivity() != null);
        Intent crop = Shadows.shadowOf(activity).getNextStartedActivity();
        // The cropper is built from the exact intent the editor started, so its result answers
        // that request.
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        ViewGroup screen = (ViewGroup) ((ViewGroup) cropper.findViewById(android.R.id.content)).getChildAt(0);
        // This clicks the second child of the cropper's root layout. Its result code and intent
        // are then read from the cropper's shadow.
        screen.getChildAt(1).performClick();
        // receiveResult passes the cropper's result back to the editor as the answer to the crop
        // intent.
        Shadows.shadowOf(activity).receiveResult(crop, Shadows.shadowOf(cropper).getResultCode(), Shadows.shadowOf(cropper).getResultIntent());
        StartApp.waitFor("the cropped picture", () -> picture.getPicture().getBitmap() != before);
        Bitmap after = picture.getPicture().getBitmap();
        assertNotSame(before, after);
        // After the crop the bitmap must be a different object, but its width must stay the same
        // as before.
        assertEquals(before.getWidth(), after.getWidth());
    }
}
