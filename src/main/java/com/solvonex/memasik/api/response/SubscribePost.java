package com.solvonex.memasik.api.response;

import java.io.Serializable;

/**
 * Whether the posts of a followed account show in the subscriptions feed.
 */
public class SubscribePost implements Serializable {
    private boolean subscribe_posts;

    public SubscribePost(boolean subscribePosts) {
        this.subscribe_posts = subscribePosts;
    }

    public boolean isSubscribePosts() { return subscribe_posts; }
}
