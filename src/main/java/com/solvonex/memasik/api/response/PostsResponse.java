/*
 * Wraps a list of posts, with a setter so the list can be replaced.
 */
package com.solvonex.memasik.api.response;

import java.util.List;

public class PostsResponse {
    private List<Post> posts;

    public List<Post> getPosts() { return posts; }
    public void setPosts(List<Post> posts) { this.posts = posts; }
}
