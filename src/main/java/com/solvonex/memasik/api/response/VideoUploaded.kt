/*
 * Describes an uploaded video by its id, format, media type and size.
 */
package com.solvonex.memasik.api.response

data class VideoUploaded(
    val format: String,
    val id: String,
    val mediaType: String,
    val size: Int
)
