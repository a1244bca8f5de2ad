/*
 * Mutable holder pairing a user id with a date string, compared by both fields.
 */
package com.solvonex.memasik.api.response

data class Like(
    var date: String,
    var userId: Int
)
