/*
 * Pairs two integer counts, like and view, in one value.
 */
package com.solvonex.memasik.api.response

data class Posts(
        val like: Int,
        val view: Int
)
