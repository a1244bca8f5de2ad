package com.solvonex.memasik.api.request;

import java.util.ArrayList;
import java.util.List;

/**
 * The ids of sticker packs to add to or remove from the favourites.
 */
public class Ids {
    private List<Integer> ids;

    public Ids(int id) {
        this.ids = new ArrayList<>();
        this.ids.add(id);
    }

    public Ids(List<Integer> ids) {
        this.ids = ids;
    }
}
