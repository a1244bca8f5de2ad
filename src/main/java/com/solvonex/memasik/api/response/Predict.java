package com.solvonex.memasik.api.response;

/**
 * A promotion of a post for coins; without coins the server suggests an amount.
 */
public class Predict {
    private int post_id;
    private Integer coins;

    public Predict(int postId, int coins) {
        this.post_id = postId;
        this.coins = coins;
    }

    public Predict(int postId) {
        this.post_id = postId;
    }
}
