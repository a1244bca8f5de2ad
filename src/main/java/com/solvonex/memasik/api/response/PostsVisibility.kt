/*
 * Carries one required flag that says whether posts are hidden.
 */
package com.solvonex.memasik.api.response

data class PostsVisibility(
        var hidePosts: Boolean
)
