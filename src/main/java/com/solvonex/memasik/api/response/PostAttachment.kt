/*
 * Mutable holder of a type and source string, equal when both fields match.
 */
package com.solvonex.memasik.api.response

data class PostAttachment(
    var type: String,
    var src: String
)
