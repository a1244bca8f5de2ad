package com.solvonex.memasik.data;

import com.solvonex.memasik.api.response.Asset;

import java.util.ArrayList;
import java.util.List;

/**
 * The template assets kept as favourites on the device.
 */
public class FavoriteAssets {
    private List<Asset> favoriteAssets = new ArrayList<>();

    public List<Asset> getFavoriteAssets() {
        return favoriteAssets;
    }
}
