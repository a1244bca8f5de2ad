/*
 * Notification record with an int type, a coin amount, a like count, a post id, the sending
 * account and a doubled flag. Two getters add logic: getFromAccount never returns null, and
 * getDisplayCoins formats the coins as a whole number.
 */
package com.solvonex.memasik.api.response;

public class Notification {
    private int id;
    private float coins;
    private int likes;
    private int post_id;
    private AccountResponse from_account;
    private boolean doubled;
    private String updatedAt;
    private int type;

    public int getId() {
        return id;
    }

    public float getCoins() {
        return coins;
    }

    public int getLikes() {
        return likes;
    }

    public int getPostId() {
        return post_id;
    }

    /**
     * Falls back to a new AccountResponse when from_account is null; the fallback is not stored,
     * so each such call builds a fresh object.
     */
    public AccountResponse getFromAccount() {
        return from_account == null ? new AccountResponse() : from_account;
    }

    public boolean isDoubled() {
        return doubled;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public int getType() {
        return type;
    }

    public void setDoubled(boolean doubled) {
        this.doubled = doubled;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setCoins(float coins) {
        this.coins = coins;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setFromAccount(AccountResponse from_account) {
        this.from_account = from_account;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setPostId(int post_id) {
        this.post_id = post_id;
    }

    /**
     * Truncates toward zero with no rounding: 7.9 gives "7" and -1.5 gives "-1".
     */
    public String getDisplayCoins() {
        return "" + (int) coins;
    }
}
