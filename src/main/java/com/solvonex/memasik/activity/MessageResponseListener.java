/*
 * Adapts a message's long-click choice to the ResponseCallback interface. The constructor captures
 * the message handler, activity, preferences, message, account, item click listener, text, adapter
 * and position. onResponse forwards all of them, together with the delivered value, to the static
 * MessageActionHandler.handleLongClickChoice. That value is cast to String, so whoever invokes
 * this callback must pass a String or null, or the cast throws ClassCastException.
 */
package com.solvonex.memasik.activity;

import com.solvonex.memasik.adapter.BindAdapter;
import com.solvonex.memasik.api.request.UserMessage;
import com.solvonex.memasik.api.response.AccountResponse;

import app.api.mapper.ItemClickListener;
import app.api.mapper.ResponseCallback;
import storage.AppPreferences;

public final class MessageResponseListener implements ResponseCallback {

    public final MessageActionHandler messageHolder;
    public final BaseActivity baseActivity;
    public final AppPreferences accountStore;
    public final UserMessage message;
    public final AccountResponse account;
    public final ItemClickListener requestContext;
    public final String text;

    public final BindAdapter adapter;
    public final int position;

    public MessageResponseListener(MessageActionHandler messageHolder, BaseActivity baseActivity, AppPreferences accountStore,
                                   UserMessage message, AccountResponse account, ItemClickListener requestContext, String text,
                                   BindAdapter adapter, int position) {
        this.messageHolder = messageHolder;
        this.baseActivity = baseActivity;
        this.accountStore = accountStore;
        this.message = message;
        this.account = account;
        this.requestContext = requestContext;
        this.text = text;
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public final void onResponse(Object response) {
        MessageActionHandler.handleLongClickChoice(messageHolder, baseActivity, accountStore, message, account,
                requestContext, text, adapter, position, (String) response);
    }
}
