/*
 * Mutable post model whose snake_case fields follow a post's serialized shape: content, locale,
 * asset ids, tags, vote counters, the viewer's own vote flags, comments and the author account.
 * Most members are plain getters and setters. The only logic is in toggleLike and toggleDislike,
 * which keep upvoted_by_own and downvoted_by_own from both being true. They change only those
 * flags and leave upvotes_count and downvotes_count for callers to adjust.
 */
package com.solvonex.memasik.api.request;

import com.solvonex.memasik.api.response.AccountResponse;
import com.solvonex.memasik.api.response.Comment;
import com.solvonex.memasik.api.response.Vote;

import java.io.Serializable;
import java.util.List;

public class PostRequest implements Serializable {
    private String promotion_date;
    private boolean downvoted_by_own;
    private boolean upvoted_by_own;
    private boolean banned;

    private String description;
    private List<String> assets;
    private String title;
    private double score;
    private int downvotes_count;
    /**
     * Boxed, so unlike the int counters it stays null until set; getCommentsCount can then return
     * null, and unboxing that result into an int throws.
     */
    private Integer comments_count;
    private int upvotes_count;
    private String country;
    private String language;
    private String video_link;

    public List<Comment> getComments() {
        return comments;
    }

    public void setComments(List<Comment> comments) {
        this.comments = comments;
    }

    private List<Comment> comments;

    public String getVideoLink() {
        return video_link;
    }

    public void setVideoLink(String video_link) {
        this.video_link = video_link;
    }

    public String getPromotion_date() {
        return promotion_date;
    }

    public void setPromotion_date(String promotion_date) {
        this.promotion_date = promotion_date;
    }

    /**
     * Reads the same image_link field as getImageLink further down.
     */
    public String getImage_link() {
        return image_link;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getLanguage() {
        return language;
    }

    private String image_link;

    private List<String> tags;
    private String text_on_image;
    private List<Vote> last_upvotes;
    private List<Vote> downvotes;
    private String createdAt;
    private int id;
    private AccountResponse account;

    public String getCountry() {
        return country;
    }

    public String getImageLink() {
        return image_link;
    }

    /**
     * Sets only the image link, title, description and language; counters start at zero, flags at
     * false, and comments_count and every list stay null.
     */
    public PostRequest(String image_link, String title, String description, String language) {
        this.image_link = image_link;
        this.title = title;
        this.description = description;
        this.language = language;
    }

    public Integer getCommentsCount() {
        return comments_count;
    }

    public int getUpvotesCount() {
        return upvotes_count;
    }

    public int getDownvotesCount() {
        return downvotes_count;
    }

    public void setBanned(boolean banned) {
        this.banned = banned;
    }

    public boolean isUpvotedByOwn() {
        return upvoted_by_own;
    }

    public boolean isDownvotedByOwn() {
        return downvoted_by_own;
    }

    /**
     * Flips the own-upvote flag, and turning it on also clears the own-downvote flag: from (up
     * false, down true) a like gives (true, false), and from (true, false) it gives (false,
     * false).
     */
    public void toggleLike() {
        if (isUpvotedByOwn()) {
            setUpvotedByOwn(false);
        } else {
            setUpvotedByOwn(true);
            setDownvotedByOwn(false);
        }
    }

    /**
     * Mirror of toggleLike: from (up true, down false) a dislike gives (false, true), and a second
     * dislike gives (false, false); the counters are left unchanged.
     */
    public void toggleDislike() {
        if (isDownvotedByOwn()) {
            setDownvotedByOwn(false);
        } else {
            setUpvotedByOwn(false);
            setDownvotedByOwn(true);
        }
    }

    /**
     * Starts title and description as empty strings instead of null, while every other reference
     * field, including the lists and comments_count, stays null until set.
     */
    public PostRequest() {
        title = "";
        description = "";
    }

    /**
     * Returns last_upvotes; the downvote list is read through getDownVotes instead.
     */
    public List<Vote> getVotes() {
        return last_upvotes;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getTextOnImage() {
        return text_on_image;
    }

    public String getDescription() {
        return description;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public double getScore() {
        return score;
    }

    public void setScore(double score) {
        this.score = score;
    }

    /**
     * Exposes the assets list under the name getAssetsId; it is null until setAssetsId stores a
     * list, and the list is returned as stored.
     */
    public List<String> getAssetsId() {
        return assets;
    }

    public List<String> getTags() {
        return tags;
    }

    public AccountResponse getAccount() {
        return account;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setCommentsCount(Integer comments_count) {
        this.comments_count = comments_count;
    }

    public void setUpvotesCount(int upvotes_count) {
        this.upvotes_count = upvotes_count;
    }

    public void setDownvotesCount(int downvotes_count) {
        this.downvotes_count = downvotes_count;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setTextOnImage(String text_on_image) {
        this.text_on_image = text_on_image;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setImageLink(String image_link) {
        this.image_link = image_link;
    }

    public void setAssetsId(List<String> assets) {
        this.assets = assets;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public void setUpvotedByOwn(boolean upvoted_by_own) {
        this.upvoted_by_own = upvoted_by_own;
    }

    public void setDownvotedByOwn(boolean downvoted_by_own) {
        this.downvoted_by_own = downvoted_by_own;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public boolean isBanned() {
        return banned;
    }

    public List<Vote> getDownVotes() {
        return downvotes;
    }

    public void setAccount(AccountResponse account) {
        this.account = account;
    }

}
