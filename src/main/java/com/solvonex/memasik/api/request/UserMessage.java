/*
 * Message record with text, an optional link, an account id and timestamps. The id and dialog_id
 * fields are set by none of the constructors, so they read zero when an object is built through
 * any of them. Only the text can be changed afterwards.
 */
package com.solvonex.memasik.api.request;

import java.io.Serializable;

public class UserMessage implements Serializable {
    private String link;
    private long id;
    private long dialog_id;
    private String text;
    private long account_id;
    private String createdAt;
    private String updatedAt;

    public UserMessage(String link, long account_id, String text) {
        this.account_id = account_id;
        this.text = text;
        this.link = link;
    }

    /**
     * Unlike the other two constructors, this one also records createdAt; updatedAt stays null in
     * all three.
     */
    public UserMessage(long account_id, String text, String link, String createdAt) {
        this.account_id = account_id;
        this.text = text;
        this.link = link;
        this.createdAt = createdAt;
    }

    /**
     * Text-only form: link and createdAt stay null, so getLink and getCreatedAt return null.
     */
    public UserMessage(long account_id, String text) {
        this.account_id = account_id;
        this.text = text;
    }

    public long getAccount_id() {
        return account_id;
    }

    public String getText() {
        return text;
    }

    public long getId() {
        return id;
    }

    public long getDialog_id() {
        return dialog_id;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getLink() {
        return link;
    }
}
