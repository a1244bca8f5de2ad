/*
 * Robolectric tests for chat. Each test seeds accounts, messages, blocks or archived dialogs
 * through Members calls to the stub server. It then opens MessagesActivity with the other user's
 * account as the "account" extra, or opens the home screen through home(). After waiting with
 * StartApp.settle, it checks the adapter rows, the dialogs, toasts or clipboard, and often the
 * server's answer too. Incoming messages are simulated with synchronous local broadcasts of the
 * "IntentMessage" action, which carry account_id, text and sometimes createdAt.
 */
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
import com.solvonex.memasik.api.response.DialogResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import storage.AppPreferences;

/** A conversation opened with another user's account, and that user's dialog list. */
@RunWith(RobolectricTestRunner.class)
public class MessagesActivityTest {

    /**
     * JUnit runs this after every test, whether it passed or failed.
     */
    @org.junit.After
    public void forget() {
        Members.forget();
    }

    @Test
    public void aSentMessageShowsInTheOtherSidesDialogsAndOpensThere() throws Exception {
        AccountResponse erin = Members.me("erin");
        AccountResponse frank = Members.signedUp("frank");
        MessagesActivity chat = Robolectric.buildActivity(MessagesActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MessagesActivity.class).putExtra("account", frank)).setup().get();
        StartApp.settle();
        ((EditText) chat.findViewById(R.id.message_text)).setText("hi frank");
        chat.findViewById(R.id.send_message).performClick();
        StartApp.settle();

        AppPreferences prefs = new AppPreferences(RuntimeEnvironment.getApplication());
        // The stored account is switched to Frank and the first open is marked done, so the home
        // screen starts as Frank on a later start.
        prefs.markFirstOpenDone();
        prefs.setAccount(frank);
        NewNavigationActivity home = Robolectric.buildActivity(NewNavigationActivity.class).setup().get();
        StartApp.settle();
        RecyclerView dialogs = home.findViewById(R.id.messages_recycler_view);
        // Frank's newest dialog comes first in the list.
        DialogResponse dialog = (DialogResponse) ((BindAdapter) dialogs.getAdapter()).getList().get(0);
        // account_1 is the sender, Erin.
        assertEquals(erin.getNickname(), dialog.getAccount_1().getNickname());
        assertEquals("hi frank", dialog.getMessages().get(0).getText());

        dialogs.getChildAt(0).performClick();
        // Opening the dialog row only records the intent, and the reply screen is built from it.
        Intent opened = org.robolectric.Shadows.shadowOf(home).getNextStartedActivity();
        MessagesActivity reply = Robolectric.buildActivity(MessagesActivity.class, opened).setup().get();
        StartApp.settle();
        RecyclerView messages = reply.findViewById(R.id.messages_recycler_view);
        assertEquals("hi frank", ((com.solvonex.memasik.api.request.UserMessage) ((BindAdapter) messages.getAdapter()).getList().get(0)).getText());
    }

    @Test
    public void deletingYourMessageRemovesItThereAndOnTheServer() throws Exception {
        AccountResponse olga = Members.me("olga");
        AccountResponse paul = Members.signedUp("paul");
        // Olga's "oops" is sent through the API before the screen opens, so it loads as the chat's
        // only row.
        Members.call("POST", "/chat/send/message", olga.getToken(), "{\"account_id\":" + paul.getId() + ",\"text\":\"oops\"}");
        MessagesActivity chat = Robolectric.buildActivity(MessagesActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MessagesActivity.class).putExtra("account", paul)).setup().get();
        StartApp.settle();
        RecyclerView list = chat.findViewById(R.id.messages_recycler_view);
        // A long press on the message opens the options dialog, whose delete entry is tapped next.
        list.getChildAt(0).findViewById(R.id.msg_layout).performLongClick();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.tv_delete).performClick();
        StartApp.settle();

        assertEquals(0, ((BindAdapter) list.getAdapter()).getList().size());
        // With no messages left, the screen shows its write-the-first-message prompt.
        assertEquals(android.view.View.VISIBLE, chat.findViewById(R.id.cl_write_first_message).getVisibility());
        // The server is asked from Paul's side, the receiving end of the deleted message.
        assertEquals(false, Members.call("GET", "/chat/dialog/messages?accountId=" + olga.getId(), paul.getToken(), null).contains("oops"));
    }

    @Test
    public void editingYourMessageChangesItThereAndOnTheServer() throws Exception {
        AccountResponse gina = Members.me("gina");
        AccountResponse hank = Members.signedUp("hank");
        Members.call("POST", "/chat/send/message", gina.getToken(), "{\"account_id\":" + hank.getId() + ",\"text\":\"helo\"}");
        MessagesActivity chat = Robolectric.buildActivity(MessagesActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MessagesActivity.class).putExtra("account", hank)).setup().get();
        StartApp.settle();
        ((RecyclerView) chat.findViewById(R.id.messages_recycler_view)).getChildAt(0).findViewById(R.id.msg_layout).performLongClick();
        // The edit option puts the message into the input field; the new text is then typed and
        // sent as an edit.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.tv_edit).performClick();
        ((EditText) chat.findViewById(R.id.message_text)).setText("hello");
        chat.findViewById(R.id.send_message).performClick();
        StartApp.settle();

        // The input field is emptied once the edit is sent.
        assertEquals("", ((EditText) chat.findViewById(R.id.message_text)).getText().toString());
        // The quotes around hello match the whole JSON string, so the old "helo" or any longer
        // text does not pass.
        assertEquals(true, Members.call("GET", "/chat/dialog/messages?accountId=" + gina.getId(), hank.getToken(), null).contains("\"hello\""));
    }

    @Test
    public void aUserWhoBlockedYouGetsNoMessage() throws Exception {
        AccountResponse bea = Members.me("bea");
        AccountResponse cal = Members.signedUp("cal");
        // Cal blocks Bea, whose id is in the path, using Cal's own token.
        Members.call("POST", "/account/v2/block/" + bea.getId(), cal.getToken(), "{}");
        MessagesActivity chat = Robolectric.buildActivity(MessagesActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MessagesActivity.class).putExtra("account", cal)).setup().get();
        StartApp.settle();
        ((EditText) chat.findViewById(R.id.message_text)).setText("hello?");
        chat.findViewById(R.id.send_message).performClick();
        StartApp.settle();

        assertEquals(chat.getString(R.string.The_user_blocked_you), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // Cal's dialogs from the server must not contain the text that was refused.
        assertEquals(false, Members.call("GET", "/chat/dialogs", cal.getToken(), null).contains("hello?"));
    }

    @Test
    public void deletingYourMessageWhileAReplyArrivesKeepsTheReply() throws Exception {
        AccountResponse rosa = Members.me("rosa");
        AccountResponse sid = Members.signedUp("sid");
        Members.call("POST", "/chat/send/message", rosa.getToken(), "{\"account_id\":" + sid.getId() + ",\"text\":\"oops\"}");
        MessagesActivity chat = Robolectric.buildActivity(MessagesActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MessagesActivity.class).putExtra("account", sid)).setup().get();
        StartApp.settle();
        RecyclerView list = chat.findViewById(R.id.messages_recycler_view);
        // The options dialog is opened first. Sid's reply then arrives through a synchronous
        // broadcast before Delete is tapped, so the delete acts on a list that has changed under
        // the open dialog.
        list.getChildAt(0).findViewById(R.id.msg_layout).performLongClick();
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(chat).sendBroadcastSync(new Intent("IntentMessage")
                .putExtra("account_id", String.valueOf(sid.getId())).putExtra("text", "hey").putExtra("createdAt", "2030-01-01T00:00:00.000Z"));
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.tv_delete).performClick();
        StartApp.settle();

        java.util.List<Object> rows = ((BindAdapter) list.getAdapter()).getList();
        // Only Sid's reply survives, and Rosa's deleted message is gone.
        assertEquals(1, rows.size());
        assertEquals("hey", ((com.solvonex.memasik.api.request.UserMessage) rows.get(0)).getText());
    }

    @Test
    public void copyingAnImageMessageCopiesItsLink() throws Exception {
        AccountResponse tina = Members.me("tina");
        AccountResponse ugo = Members.signedUp("ugo");
        // The link points at an image on the stub server, whose base address the property holds.
        String link = System.getProperty(com.solvonex.memasik.stub.server.MemasikServer.PROPERTY) + "/seed/red.png";
        // The message carries a link and no text, so it shows as an image row.
        Members.call("POST", "/chat/send/message", tina.getToken(), "{\"account_id\":" + ugo.getId() + ",\"link\":\"" + link + "\"}");
        MessagesActivity chat = Robolectric.buildActivity(MessagesActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MessagesActivity.class).putExtra("account", ugo)).setup().get();
        StartApp.settle();
        ((RecyclerView) chat.findViewById(R.id.messages_recycler_view)).getChildAt(0).findViewById(R.id.image_layout).performLongClick();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.tv_copy).performClick();

        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) chat.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        // The clipboard holds exactly the link that was sent.
        assertEquals(link, String.valueOf(clipboard.getPrimaryClip().getItemAt(0).getText()));
    }

    @Test
    public void aDialogArchivedAfterItsOnlyMessageWasDeletedStaysHidden() throws Exception {
        AccountResponse iris = Members.me("iris");
        AccountResponse jon = Members.signedUp("jon");
        // The send's answer is the dialog itself, with its id and a messages array whose first
        // entry is the new message.
        JsonObject sent = JsonParser.parseString(Members.call("POST", "/chat/send/message", jon.getToken(),
                "{\"account_id\":" + iris.getId() + ",\"text\":\"hi\"}")).getAsJsonObject();
        // Jon deletes the only message by its id, which leaves the dialog empty.
        Members.call("DELETE", "/chat/delete/message/" + sent.getAsJsonArray("messages").get(0).getAsJsonObject().get("id").getAsLong(), jon.getToken(), null);
        Members.call("POST", "/chat/dialog/archive/" + sent.get("id").getAsLong(), iris.getToken(), "");

        NewNavigationActivity home = home();
        // The empty, archived dialog must not appear on Iris's home screen.
        assertEquals(0, ((BindAdapter) ((RecyclerView) home.findViewById(R.id.messages_recycler_view)).getAdapter()).getList().size());
    }

    @Test
    public void aFullPageOfArchivedDialogsDoesNotHideTheOlderOnes() throws Exception {
        AccountResponse kim = Members.me("kim");
        // Lou's "older" message is sent first, so its dialog is older than all ten that follow.
        Members.call("POST", "/chat/send/message", Members.signedUp("lou").getToken(), "{\"account_id\":" + kim.getId() + ",\"text\":\"older\"}");
        // This makes ten newer dialogs, which the test name calls a full page, and Kim archives
        // each one right after sending.
        for (int i = 0; i < 10; i++) {
            // Spaces the sends by a few milliseconds so their times differ and their order is
            // fixed.
            Thread.sleep(5);
            JsonObject sent = JsonParser.parseString(Members.call("POST", "/chat/send/message", kim.getToken(),
                    "{\"account_id\":" + Members.signedUp("mo").getId() + ",\"text\":\"bye\"}")).getAsJsonObject();
            Members.call("POST", "/chat/dialog/archive/" + sent.get("id").getAsLong(), kim.getToken(), "");
        }

        NewNavigationActivity home = home();
        java.util.List<Object> rows = ((BindAdapter) ((RecyclerView) home.findViewById(R.id.messages_recycler_view)).getAdapter()).getList();
        assertEquals(1, rows.size());
        // The one row left is Lou's older dialog, found past the archived ones.
        assertEquals("older", ((DialogResponse) rows.get(0)).getMessages().get(0).getText());
    }

    @Test
    public void twoMessagesArrivingTogetherKeepTheDialogsListed() throws Exception {
        AccountResponse nat = Members.me("nat");
        AccountResponse oz = Members.signedUp("oz");
        Members.call("POST", "/chat/send/message", oz.getToken(), "{\"account_id\":" + nat.getId() + ",\"text\":\"still here\"}");
        // Waits a moment so the archived dialog with Pia is newer than the dialog with Oz.
        Thread.sleep(5);
        JsonObject sent = JsonParser.parseString(Members.call("POST", "/chat/send/message", nat.getToken(),
                "{\"account_id\":" + Members.signedUp("pia").getId() + ",\"text\":\"bye\"}")).getAsJsonObject();
        Members.call("POST", "/chat/dialog/archive/" + sent.get("id").getAsLong(), nat.getToken(), "");
        NewNavigationActivity home = home();

        // Two broadcasts arrive back to back for the same dialog, each delivered synchronously.
        for (int i = 0; i < 2; i++)
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(home).sendBroadcastSync(new Intent("IntentMessage")
                    .putExtra("account_id", String.valueOf(oz.getId())).putExtra("text", "still here"));
        StartApp.settle();
        // The dialog with Oz is still listed once, neither dropped nor duplicated.
        assertEquals(1, ((BindAdapter) ((RecyclerView) home.findViewById(R.id.messages_recycler_view)).getAdapter()).getList().size());
    }

    /** The home screen on a later start, its dialogs loaded. */
    private static NewNavigationActivity home() throws Exception {
        // Marking the first open done makes the home screen open as on a later start.
        new AppPreferences(RuntimeEnvironment.getApplication()).markFirstOpenDone();
        NewNavigationActivity home = Robolectric.buildActivity(NewNavigationActivity.class).setup().get();
        StartApp.settle();
        return home;
    }
}
