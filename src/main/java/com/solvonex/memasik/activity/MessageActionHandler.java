/*
 * Handles a long press on a text message row. onLongClick builds a bottom menu whose first item is
 * Edit for the signed-in user's own message and Report for anyone else's, followed by Delete and
 * Copy. The menu gets a MessageResponseListener built from the same captured values.
 * handleLongClickChoice acts on a chosen label by comparing it with the holder's localized
 * strings, and reports results through the ItemClickListener. MessagesActivity interprets those
 * codes: true blocks the user, -10 starts editing and "first_message" shows the empty-chat prompt.
 */
package com.solvonex.memasik.activity;

import android.view.View;

import com.android.volley.VolleyError;
import com.solvonex.memasik.R;
import com.solvonex.memasik.adapter.BindAdapter;
import com.solvonex.memasik.api.LogListener;
import com.solvonex.memasik.api.request.UserMessage;
import com.solvonex.memasik.api.response.AccountResponse;

import app.api.mapper.AnalyticsLogger;
import app.api.mapper.Dialogs;
import app.api.mapper.ItemClickListener;
import app.api.mapper.MemeUtils;
import app.api.mapper.NetworkErrorHandler;
import storage.AppPreferences;

/**
 * A new instance is made on each bind of a text row, so every field is a snapshot taken at that
 * bind, and position is the row index the message had then.
 */
class MessageActionHandler implements View.OnLongClickListener {

    final MessagesActivity.MessageViewHolder holder;
    final AppPreferences prefs;
    final UserMessage data;
    final BaseActivity activity;
    final AccountResponse accountResponse;
    final ItemClickListener event;
    final BindAdapter adapter;
    final int position;

    MessageActionHandler(MessagesActivity.MessageViewHolder holder, AppPreferences prefs, UserMessage data, BaseActivity activity, AccountResponse accountResponse, ItemClickListener event, BindAdapter adapter, int position) {
        this.holder = holder;
        this.prefs = prefs;
        this.data = data;
        this.activity = activity;
        this.accountResponse = accountResponse;
        this.event = event;
        this.adapter = adapter;
        this.position = position;
    }

    /**
     * Dispatches by comparing chosen with the holder's localized labels, so a label that matches
     * none of Report, delete, copy or Edit does nothing.
     */
    public static void handleLongClickChoice(MessageActionHandler handler, BaseActivity activity, AppPreferences prefs, UserMessage message, AccountResponse accountResponse, ItemClickListener event, String msgType, BindAdapter adapter, int position, String chosen) {

        if (chosen.equals(handler.holder.getString(R.string.Report_str))) {
            // Report type 3 is the same value as MessagesActivity.REPORT_MESSAGE. The lambda runs
            // after the report dialog reports its result.
            Dialogs.showReportDialog(activity, prefs.getAccount().getToken(), (int) message.getId(), 3, result -> {
                // Blocking is offered only when the other account is known and not already blocked
                // by the user; otherwise a toast just confirms the report.
                if (accountResponse != null && !accountResponse.isBlockedByYou()) {
                    Dialogs.showTitleDialog(activity, handler.holder.getString(R.string.user_report_sent), handler.holder.getString(R.string.want_block_user),
                            handler.holder.getString(R.string.they_wont_be_able),
                            handler.holder.getString(R.string.yes_block),
                            handler.holder.getString(R.string.no),

                            r -> {
                                if (event != null) {
                                    AnalyticsLogger.logEventWithParams(activity, "report_message", "block", "yes");
                                    // Passing true with row 0 reaches the Boolean branch of
                                    // MessagesActivity's adapter listener, which sends the block
                                    // request and then shows the blocked dialog.
                                    event.onItemClick(true, 0);
                                }
                            }, r -> AnalyticsLogger.logEventWithParams(activity, "report_message", "block", "no"));
                } else {
                    activity.toast(handler.holder.getString(R.string.user_report_sent));
                }

            });
        } else if (chosen.equals(handler.holder.getString(R.string.delete))) {

            if (message.getAccount_id() == prefs.getAccount().getId()) {

                // On success the message is removed as an object rather than by index, and the
                // adapter is refreshed. A failure only shows an error toast and leaves the list
                // unchanged.
                activity.getRequestManager().deleteMessage(prefs.getAccount().getToken(), message.getId(), new LogListener<String>(String.class) {

                    @Override
                    public void error(VolleyError error, String message) {
                        NetworkErrorHandler.showErrorToast(activity, error);
                    }

                    @Override
                    public void response(String response) {
                        AnalyticsLogger.logEventWithParams(activity, "delete_message", "type", msgType);
                        // Removes the deleted message itself. An empty list is reported as
                        // "first_message" so the empty prompt shows.
                        adapter.getList().remove(message);
                        if (adapter.getList().size() == 0) {
                            event.onItemClick("first_message", position);
                        }
                        adapter.notifyDataSetChanged();
                    }
                });
            } else {

                activity.getRequestManager().deleteMessage(prefs.getAccount().getToken(), message.getId(), new LogListener<String>(String.class) {

                    @Override
                    public void error(VolleyError error, String message) {
                        NetworkErrorHandler.showErrorToast(activity, error);
                    }

                    @Override
                    public void response(String response) {
                        AnalyticsLogger.logEventWithParams(activity, "delete_message", "type", msgType);
                        adapter.getList().remove(message);
                        if (adapter.getList().size() == 0) {
                            event.onItemClick("first_message", position);
                        }
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        } else if (chosen.equals(handler.holder.getString(R.string.copy_str))) {
            AnalyticsLogger.logEventWithParams(activity, "copy_message", "type", msgType);
            // Copies only the text body, using the context the holder inherited through contextOf.
            MemeUtils.copyToClipboard(MessagesActivity.MessageViewHolder.contextOf(handler.holder), message.getText());
        } else if (chosen.equals(handler.holder.getString(R.string.Edit))) {
            // Code -10 makes MessagesActivity keep this message as the one being edited and put
            // its text in the input field.
            event.onItemClick(message, -10);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // The label picked here is also the text that handleLongClickChoice compares against, so
        // both must come from the same string resource.
        final String chosen = prefs.getAccount().getId() == data.getAccount_id() ? holder.getString(R.string.Edit) : holder.getString(R.string.Report_str);
        // "mine" or "other's" is logged with the long tap and carried on to the delete and copy
        // events.
        String msgType = prefs.getAccount().getId() == data.getAccount_id() ? "mine" : "other's";
        AnalyticsLogger.logEventWithParams(activity, "long_tap_message", "type", msgType);
        String delete = holder.getString(R.string.delete);
        String copy_str = holder.getString(R.string.copy_str);
        Dialogs.showBottomMessageMenu(activity, chosen, delete, copy_str,
                new MessageResponseListener(this, activity, prefs, data, accountResponse, event, msgType, adapter, position));
        // Returning false tells the view system that the long press was not consumed.
        return false;
    }
}
