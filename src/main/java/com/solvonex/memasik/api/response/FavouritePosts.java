/*
 * Holds a list of Sticker objects under the name favouritePosts, exposed through a getter and
 * setter.
 */
package com.solvonex.memasik.api.response;

import java.util.List;

public class FavouritePosts {
    private List<Sticker> favouritePosts;

    public List<Sticker> getFavouritePosts() {
        return favouritePosts;
    }

    public void setFavouritePosts(List<Sticker> favouritePosts) {
        this.favouritePosts = favouritePosts;
    }
}
