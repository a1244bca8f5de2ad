/*
 * Holds one post with its author, media links, counts, own-vote flags and attached lists: gifts,
 * users, tags, comment data and latest upvotes. Every part has a setter, so a parser can fill the
 * object and screens can update it in place. toggleLike is its only logic: it changes the own like
 * and dislike flags and leaves every count as it is. The class is Serializable, so the attached
 * objects must be Serializable too.
 */
package com.solvonex.memasik.api.response;

import java.io.Serializable;
import java.util.List;

/**
 * A feed post as the screens show it; PostResponseParser builds it from PostN.
 */
public class Post implements Serializable {
    private int id;
    private AccountResponse account;
    private String image_link;
    private String video_link;
    private String description;
    private String language;
    private String text_on_image;
    private String createdAt;
    /**
     * An Integer, so it stays null until setCommentsCount is called. The int counts default to 0
     * instead.
     */
    private Integer comments_count;
    private int upvotes_count;
    private int downvotes_count;
    private boolean upvoted_by_own;
    private boolean downvoted_by_own;
    private int gifts_count;
    private List<Gift> gifts;
    private List<UserN> usersN;
    private List<PostTag> tags;
    private List<CommentsData> comments;
    /**
     * Read and written through getVotes and setVotes.
     */
    private List<Vote> last_upvotes;
    private Embedded embedded;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    /**
     * Returns the same id as getId.
     */
    public int getIdOld() { return id; }
    public AccountResponse getAccount() { return account; }
    public void setAccount(AccountResponse account) { this.account = account; }
    public String getImageLink() { return image_link; }
    public void setImageLink(String imageLink) { this.image_link = imageLink; }
    public String getVideoLink() { return video_link; }
    public void setVideoLink(String videoLink) { this.video_link = videoLink; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getLanguage() { return language; }
    public void setLanguage(String language) { this.language = language; }
    public void setTextOnImage(String textOnImage) { this.text_on_image = textOnImage; }
    public String getCreatedAt() { return createdAt; }
    public void setCreatedAt(String createdAt) { this.createdAt = createdAt; }
    public Integer getCommentsCount() { return comments_count; }
    public void setCommentsCount(int commentsCount) { this.comments_count = commentsCount; }
    public int getUpvotesCount() { return upvotes_count; }
    public void setUpvotesCount(int upvotesCount) { this.upvotes_count = upvotesCount; }
    public void setDownvotesCount(int downvotesCount) { this.downvotes_count = downvotesCount; }
    public boolean isUpvotedByOwn() { return upvoted_by_own; }
    public void setUpvotedByOwn(boolean upvotedByOwn) { this.upvoted_by_own = upvotedByOwn; }
    public void setDownvotedByOwn(boolean downvotedByOwn) { this.downvoted_by_own = downvotedByOwn; }
    public int getGiftsCount() { return gifts_count; }
    public void setGiftsCount(int giftsCount) { this.gifts_count = giftsCount; }
    public List<Gift> getGifts() { return gifts; }
    public void setGifts(List<Gift> gifts) { this.gifts = gifts; }
    public List<UserN> getUsersN() { return usersN; }
    public void setUsersN(List<UserN> usersN) { this.usersN = usersN; }
    public List<PostTag> getTags() { return tags; }
    public void setTags(List<PostTag> tags) { this.tags = tags; }
    public List<CommentsData> getComments() { return comments; }
    public void setComments(List<CommentsData> comments) { this.comments = comments; }
    public List<Vote> getVotes() { return last_upvotes; }
    public void setVotes(List<Vote> votes) { this.last_upvotes = votes; }
    public Embedded getEmbedded() { return embedded; }
    public void setEmbedded(Embedded embedded) { this.embedded = embedded; }

    /** Liking also clears a dislike; liking again removes the like. */
    public void toggleLike() {
        // With a like present, it clears the like and leaves the dislike as is. With no like, it
        // sets the like and clears any dislike. For example, a disliked post becomes liked and not
        // disliked. upvotes_count and downvotes_count are not changed here.
        if (upvoted_by_own) {
            upvoted_by_own = false;
        } else {
            upvoted_by_own = true;
            downvoted_by_own = false;
        }
    }
}
