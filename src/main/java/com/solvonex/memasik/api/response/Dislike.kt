/*
 * One dislike entry: an optional date string and an optional user id.
 */
package com.solvonex.memasik.api.response

data class Dislike(
    var date: String?,
    var userId: Int?
)
