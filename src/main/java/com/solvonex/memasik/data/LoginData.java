/*
 * Serializable bundle of comment, image, account, post, gift and export fields, with a nested
 * CommentData.
 */
package com.solvonex.memasik.data;

import com.solvonex.memasik.api.response.AccountResponse;

import java.io.Serializable;
import java.util.HashSet;

public class LoginData implements Serializable {
    public String commentText;
    public String imageUri;
    public AccountResponse account;
    public String replyExport;
    public HashSet<String> nicknamesExport;

    public boolean openGallery, openProfile;

    public int postId, postIdExport;
    public String giftId;
    public String words;
    /**
     * typeExport and like start at -1, while the other fields keep Java defaults (null, false or
     * zero).
     */
    public int typeExport = -1;
    public int like = -1;

    public CommentData commentData;
}
