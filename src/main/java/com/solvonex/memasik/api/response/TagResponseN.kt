/*
 * Carries a tag count beside an embedded tag list that may be null.
 */
package com.solvonex.memasik.api.response

data class TagResponseN (
    var count: Int,
    var _embedded: TagsEmbedded?
)
