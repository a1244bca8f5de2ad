/*
 * Wraps an embedded posts payload with a count that may be null.
 */
package com.solvonex.memasik.api.response

data class PostsResponseN(
        var _embedded: EmbeddedPostsResponse,
        var count: Int?
)
