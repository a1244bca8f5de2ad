/*
 * Describes a reward by amount, a remaining count and a waitUntil time kept as an unparsed string;
 * both int fields read zero until set.
 */
package com.solvonex.memasik.api.response;

public class AvailableReward {
    private int amount;
    private int remaining;
    private String waitUntil;

    public int getAmount() {
        return amount;
    }

    public int getRemaining() {
        return remaining;
    }

    public String getWaitUntil() {
        return waitUntil;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public void setRemaining(int remaining) {
        this.remaining = remaining;
    }

    public void setWaitUntil(String waitUntil) {
        this.waitUntil = waitUntil;
    }
}
