/*
 * Keeps one gift row of the picker: its id, name and price, plus a mutable selection flag.
 */
package com.solvonex.memasik.data;

import com.solvonex.memasik.api.response.GiftN;

import java.io.Serializable;

/**
 * A gift as the gift picker lists it.
 */
public class DonatItemData implements Serializable {
    private final String id;
    private final String name;
    private final Integer price;
    private boolean selected;

    public DonatItemData(String id, String name, Integer price, boolean selected) {
        this.id = id;
        this.name = name;
        this.price = price;
        this.selected = selected;
    }

    /**
     * Builds a fresh GiftN from id, name and price on each call; the selection flag is not carried
     * over.
     */
    public GiftN getGiftN() {
        return new GiftN(id, name, price);
    }
}
