package com.solvonex.memasik.api.response;

/**
 * The coins the server suggests for promoting a post, and the places they lead to.
 */
public class SuggestResponse {
    private int MINIMUM_COINS;
    private int SUGGESTED_COINS;
    private int suggested_place;
    private int current_place;

    public int getMINIMUM_COINS() { return MINIMUM_COINS; }
    public int getSUGGESTED_COINS() { return SUGGESTED_COINS; }
    public int getSuggested_place() { return suggested_place; }
    public int getCurrent_place() { return current_place; }
}
