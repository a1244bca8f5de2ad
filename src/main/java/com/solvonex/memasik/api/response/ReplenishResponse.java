package com.solvonex.memasik.api.response;

/**
 * The answer to a coin purchase: whether the store purchase was verified, and the balance.
 */
public class ReplenishResponse {
    private boolean verified;
    private float cash;

    public boolean isVerified() { return verified; }
    public float getCash() { return cash; }
}
