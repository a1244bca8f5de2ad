/*
 * Serializable holder for one comment's text, the nickname it replies to, a set of nicknames, like
 * and dislike counts, and an ID.
 */
package com.solvonex.memasik.data;

import java.io.Serializable;
import java.util.HashSet;

public class CommentData implements Serializable {
    public String commentText;
    public String commentReplyNickname = null;
    public HashSet<String> nicknames;
    /**
     * Like and dislike counts start at -1 rather than zero.
     */
    public int commentLike = -1;
    public int commentDislike = -1;
    public int commentID;
}
