/*
 * Wraps one integer post id as a single-field data value.
 */
package com.solvonex.memasik.data

data class GiveawayPostId(
    val id: Int
)
