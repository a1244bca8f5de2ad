/*
 * Immutable holder for an image's id, format, media type, byte size and pixel dimensions.
 */
package com.solvonex.memasik.api.response

data class ImageUploaded(
    val format: String,
    val height: Int,
    val id: String,
    val mediaType: String,
    val size: Int,
    val width: Int
)
