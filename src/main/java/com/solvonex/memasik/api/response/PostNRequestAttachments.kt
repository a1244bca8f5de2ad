/*
 * Describes one attachment, with every field nullable: type, source, asset strings and image text.
 */
package com.solvonex.memasik.api.response

data class PostNRequestAttachments(
    var type: String?,
    var src: String?,
    var assets: List<String>?,
    var imageText: String?
)
