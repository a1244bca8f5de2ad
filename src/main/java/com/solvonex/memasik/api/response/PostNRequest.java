/*
 * Body of a new post, filled only through setters. Any field that is never set stays null.
 */
package com.solvonex.memasik.api.response;

import java.util.List;

/**
 * The body of a new post on the posts service.
 */
public class PostNRequest {
    /**
     * These values are plain strings, and nothing in this class checks them.
     */
    private String kind;
    private String country;
    private String language;
    private String text;
    private List<String> tags;
    private List<PostNRequestAttachments> attachments;

    public void setKind(String kind) { this.kind = kind; }
    public void setCountry(String country) { this.country = country; }
    public void setLanguage(String language) { this.language = language; }
    public void setText(String text) { this.text = text; }
    public void setTags(List<String> tags) { this.tags = tags; }
    public void setAttachments(List<PostNRequestAttachments> attachments) { this.attachments = attachments; }
}
