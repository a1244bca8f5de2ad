/*
 * Holds the text of a single tag as a non-null string.
 */
package com.solvonex.memasik.api.response

data class TagN (
    var text: String
)
