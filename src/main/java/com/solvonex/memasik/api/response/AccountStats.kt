/*
 * Holds integer activity counters for one user, stamped with a calculation date string.
 */
package com.solvonex.memasik.api.response

data class AccountStats(
    var userId: Int,
    var dateCalculated: String,
    var posts: Int,
    var likes: Int,
    var dislikes: Int,
    var comments: Int,
    var views: Int,
    var gifts: Int
)
