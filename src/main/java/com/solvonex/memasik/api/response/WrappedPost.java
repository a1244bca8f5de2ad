package com.solvonex.memasik.api.response;

import java.io.Serializable;

/**
 * Carries a post to the promote screen.
 */
public class WrappedPost implements Serializable {
    private Post post;

    public WrappedPost(Post post) {
        this.post = post;
    }

    public Post getPost() { return post; }
}
