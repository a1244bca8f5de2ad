/*
 * Holds a Serializable list of packs and finds a pack in it by id.
 */
package com.solvonex.memasik.api.response;

import java.io.Serializable;
import java.util.List;

public class PacksResponse implements Serializable {
    private List<Pack> packs;

    public List<Pack> getPacks() { return packs; }

    /** The pack with this id, or null. */
    public Pack getById(int id) {
        // A linear search that returns the first match. A null list or no match gives null.
        if (packs != null) {
            for (Pack pack : packs) {
                if (pack.getId() == id) return pack;
            }
        }
        return null;
    }
}
