/*
 * Feeds the messaging service payloads shaped like a private message and then reads what the
 * NotificationManager shadow holds. One test checks the posted notification's title, its text and
 * the account id that its content intent carries. One first marks the sender's dialog muted in
 * AppPreferences. One opens the conversation with the sender and expects the message in its list
 * instead of a notification. Members.forget empties the preferences after each test, so the muted
 * set and the signed-in account don't carry into the next.
 */
package com.solvonex.memasik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.solvonex.memasik.activity.MessagesActivity;
import com.solvonex.memasik.adapter.BindAdapter;
import com.solvonex.memasik.api.response.AccountResponse;
import com.solvonex.memasik.api.response.DialogsMuted;
import com.solvonex.memasik.api.request.UserMessage;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import storage.AppPreferences;

/** Push messages as Firebase hands them to the app's messaging service. */
@RunWith(RobolectricTestRunner.class)
public class MemasikNotificationServiceTest {

    @org.junit.After
    public void forget() {
        Members.forget();
    }

    /**
     * Each push creates a new service and calls onMessageReceived on it. The sender id is written
     * as a string under account_id, and the notification's intent must carry that same string.
     */
    private static void push(int from, String text) {
        android.os.Bundle data = new android.os.Bundle();
        data.putString("type", "private_message");
        data.putString("nickname", "mona");
        data.putString("text", text);
        data.putString("link", "");
        data.putString("account_id", String.valueOf(from));
        data.putString("createdAt", "2026-12-15T10:00:00.000Z");
        Robolectric.buildService(MemasikNotificationService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    private static List<Notification> posted() {
        return Shadows.shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void aPrivateMessagePostsANotificationThatOpensTheHomeScreen() {
        push(42, "see you");
        // get(0) throws if the push posted nothing, so an empty list fails here before the field
        // checks.
        Notification notification = posted().get(0);
        assertEquals("mona " + RuntimeEnvironment.getApplication().getString(R.string.sent_you),
                notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("see you", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // getSavedIntent reads the intent wrapped in the PendingIntent without sending it.
        Intent opens = Shadows.shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("42", opens.getStringExtra("account_id"));
    }

    @Test
    public void aMessageFromAMutedDialogPostsNothing() {
        DialogsMuted muted = new DialogsMuted();
        // The muted set holds only the id that the push below comes from, 43.
        muted.setDialogsIds(new HashSet<>(Collections.singletonList(43)));
        new AppPreferences(RuntimeEnvironment.getApplication()).setMutedDialogs(muted);
        push(43, "quiet");
        assertTrue(posted().isEmpty());
    }

    @Test
    public void aMessageInTheOpenConversationShowsThereWithoutANotification() throws Exception {
        Members.me("nina");
        // The sender has to be a real account on the server, since the conversation screen is
        // opened for it and the push carries its id.
        AccountResponse mona = Members.signedUp("mona");
        MessagesActivity chat = Robolectric.buildActivity(MessagesActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MessagesActivity.class).putExtra("account", mona)).setup().get();
        // Lets the conversation screen's own requests finish before the push arrives.
        StartApp.settle();
        push(mona.getId(), "are you there?");
        StartApp.settle();
        RecyclerView list = chat.findViewById(R.id.messages_recycler_view);
        // The pushed text must be the first item of the conversation adapter's list, and the empty
        // posted list below confirms no notification went out as well.
        assertEquals("are you there?", ((UserMessage) ((BindAdapter) list.getAdapter()).getList().get(0)).getText());
        assertTrue(posted().isEmpty());
    }
}
