/*
 * Wraps a non-null list of tags, each one a TagN holding text.
 */
package com.solvonex.memasik.api.response

data class TagsEmbedded (
    var tags: List<TagN>
)
