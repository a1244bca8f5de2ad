/*
 * Immutable holder for one post's fields, including embedded data, likes, dislikes, gifts and
 * tags.
 */
package com.solvonex.memasik.api.response

import java.io.Serializable

/**
 * Java serialization succeeds only if every field value, including Embedded, GiftX and each
 * dislike entry, is Serializable at runtime.
 */
data class PostData(
    val _embedded: Embedded,
    val dateCreated: String,
    val dateUpdated: String,
    val dislikes: List<Any>,
    val gifts: List<GiftX>,
    val id: String,
    val idOld: Int,
    val kind: String,
    val language: String,
    val likes: List<Like>,
    val src: String,
    val tags: List<String>,
    val text: String,
    val type: String,
    val userId: Int,
    val views: Int
): Serializable
