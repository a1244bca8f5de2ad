/*
 * Mutable comment record whose comments list nests further CommentN replies; likes and dislikes
 * lists are non-null, while attachments and replies may be null.
 */
package com.solvonex.memasik.api.response

data class CommentN(
    var attachments: List<Attachment>?,
    var comments: List<CommentN>?,
    var dateCreated: String?,
    var dateUpdated: String?,
    var dislikes: List<Dislike>,
    var id: String?,
    var idOld: Int?,
    var likes: List<Like>,
    var text: String?,
    var type: String?,
    var userId: Int?
)
