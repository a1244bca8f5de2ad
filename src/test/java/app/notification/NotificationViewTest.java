/*
 * Builds the bar inside a bare ConstraintLayout and checks that it starts hidden. It then checks
 * that a message queued with showWithImage shows only after the main looper has run, with its text
 * in tv_text and the action button hidden. The AppTheme wrapper lets the bar's layout resolve the
 * app's theme attributes while it inflates.
 */
package app.notification;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.solvonex.memasik.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

/** The in-app notification bar of the editor's library and favourites. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NotificationViewTest {

    @Test
    public void aQueuedMessageAppearsInTheBarWithoutItsActionButton() {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        ConstraintLayout screen = new ConstraintLayout(context);
        NotificationView bar = NotificationView.Companion.create(context, screen);
        assertEquals(View.GONE, bar.getVisibility());

        bar.showWithImage("Removed from favourites", 0, null);
        // The show is queued on the main looper, so the bar stays GONE until half a second of
        // looper time has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("Removed from favourites", ((TextView) bar.findViewById(R.id.tv_text)).getText().toString());
        // With the null last argument to showWithImage, the action button must stay GONE.
        assertEquals(View.GONE, bar.findViewById(R.id.btn_action).getVisibility());
    }
}
