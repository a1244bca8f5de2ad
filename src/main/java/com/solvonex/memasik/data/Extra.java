package com.solvonex.memasik.data;

/**
 * The extra data of a view event: who viewed.
 */
public class Extra {
    private String userId;

    public Extra(String userId) {
        this.userId = userId;
    }
}
