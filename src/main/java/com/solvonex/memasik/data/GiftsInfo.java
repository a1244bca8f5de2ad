package com.solvonex.memasik.data;

/**
 * The gifts that can be sent to a post.
 */
public class GiftsInfo {
    private EmbeddedGift _embedded;

    public EmbeddedGift get_embedded() { return _embedded; }
}
