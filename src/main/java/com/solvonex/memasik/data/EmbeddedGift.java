/*
 * Holds the gift list nested under _embedded in GiftsInfo.
 */
package com.solvonex.memasik.data;

import com.solvonex.memasik.api.response.GiftN;

import java.util.List;

public class EmbeddedGift {
    public List<GiftN> gifts;
}
