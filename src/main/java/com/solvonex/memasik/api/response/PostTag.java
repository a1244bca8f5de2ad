package com.solvonex.memasik.api.response;

import java.io.Serializable;

/**
 * A tag of a post; a tag typed by the user has id -1.
 */
public class PostTag implements Serializable {
    private Long id;
    private String tag_phrase;

    public void setId(Long id) { this.id = id; }
    public String getTagPhrase() { return tag_phrase; }
    public void setTagPhrase(String tagPhrase) { this.tag_phrase = tagPhrase; }
}
