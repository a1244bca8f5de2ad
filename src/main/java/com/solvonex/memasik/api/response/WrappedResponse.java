package com.solvonex.memasik.api.response;

/**
 * The server's {account} answer; a promoted post comes back with its post too.
 */
public class WrappedResponse extends AccountResponseWrapper {
    private Post post;

    public Post getPost() { return post; }
}
