/*
 * Holds one subscription record whose four fields are all nullable, so absent values stay null.
 */
package com.solvonex.memasik.api.response

data class SubscriptionN (
    var userId: Int?,
    var authorId: Int?,
    var date: String?,
    var hidePosts: Boolean?
)
