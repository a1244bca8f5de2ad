/*
 * Flat comment record without attachments or replies, where every field, including likes and
 * dislikes, is nullable.
 */
package com.solvonex.memasik.api.response

data class CommentX(
    var dateCreated: String?,
    var dateUpdated: String?,
    var dislikes: List<Dislike>?,
    var id: String?,
    var idOld: Int?,
    var likes: List<Like>?,
    var text: String?,
    var type: String?,
    var userId: Int?
)
