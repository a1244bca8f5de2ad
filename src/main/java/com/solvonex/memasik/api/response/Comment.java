/*
 * Holds one comment with its votes, author account and replies. Replies are stored as a nested
 * list of Comment objects, so the whole tree goes through Java serialization together. Fields
 * carry JSON-style names, and most have setters so a parser can fill the object after it is built
 * from its text.
 */
package com.solvonex.memasik.api.response;

import java.io.Serializable;
import java.util.List;

/**
 * A comment or a reply as the screens show it; PostResponseParser builds it from CommentN.
 */
public class Comment implements Serializable {
    private int id;
    private int post_id;
    /**
     * Starts at 0 rather than null, so a comment built from text alone reports parent 0. Being an
     * Integer, it can still be set to null through setParent_id.
     */
    private Integer parent_id = 0;
    private int parent_user_id;
    private String text;
    private String type;
    private String image_link;
    private String createdAt;
    private String updatedAt;
    private int upvotes_count;
    private int downvotes_count;
    private boolean is_upvoted_by_own;
    private boolean is_downvoted_by_own;
    private AccountResponse account;
    /**
     * Null until setSubComments is called. Each reply can hold its own sub_comments.
     */
    private List<Comment> sub_comments;
    /**
     * Stored separately from sub_comments and not derived from that list's size.
     */
    private int replies_count;

    /**
     * Only the text is set here. Ids, counts and flags keep their defaults of 0, false or null
     * until the setters fill them.
     */
    public Comment(String text) {
        this.text = text;
    }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public int getPostId() { return post_id; }
    public void setPostId(int postId) { this.post_id = postId; }
    public Integer getParent_id() { return parent_id; }
    public void setParent_id(Integer parentId) { this.parent_id = parentId; }
    public void setParentUserId(int parentUserId) { this.parent_user_id = parentUserId; }
    public String getText() { return text; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getImageLink() { return image_link; }
    public void setImageLink(String imageLink) { this.image_link = imageLink; }
    public String getCreatedAt() { return createdAt; }
    public void setCreatedAt(String createdAt) { this.createdAt = createdAt; }
    public void setUpdatedAt(String updatedAt) { this.updatedAt = updatedAt; }
    public int getUpvotesCount() { return upvotes_count; }
    public void setUpvotesCount(int upvotesCount) { this.upvotes_count = upvotesCount; }
    public void setDownvotesCount(int downvotesCount) { this.downvotes_count = downvotesCount; }
    public boolean isUpvotedByOwn() { return is_upvoted_by_own; }
    public void setIsUpvotedByOwn(boolean upvotedByOwn) { this.is_upvoted_by_own = upvotedByOwn; }
    public void setIsDonwvoteByOwn(boolean downvotedByOwn) { this.is_downvoted_by_own = downvotedByOwn; }
    public AccountResponse getAccount() { return account; }
    public void setAccount(AccountResponse account) { this.account = account; }
    public List<Comment> getSubComments() { return sub_comments; }
    public void setSubComments(List<Comment> subComments) { this.sub_comments = subComments; }
    public int getReplies_count() { return replies_count; }
    public void setReplies_count(int repliesCount) { this.replies_count = repliesCount; }
}
