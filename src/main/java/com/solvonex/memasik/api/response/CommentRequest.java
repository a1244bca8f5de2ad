/*
 * Final comment payload that holds a type, a text and a list of Attachment items, each reached
 * through final getters and setters. Nothing is initialized, so the attachment list is null until
 * setAttachments is called.
 */
package com.solvonex.memasik.api.response;

import java.util.List;

public final class CommentRequest {
    private List<Attachment> attachments;

    private String type;

    private String text;

    public final List<Attachment> getAttachments() {
        return this.attachments;
    }

    public final void setAttachments(List<Attachment> attachments) {
        this.attachments = attachments;
    }

    public final String getType() {
        return this.type;
    }

    public final void setType(String type) {
        this.type = type;
    }

    public final String getText() {
        return this.text;
    }

    public final void setText(String text) {
        this.text = text;
    }
}
