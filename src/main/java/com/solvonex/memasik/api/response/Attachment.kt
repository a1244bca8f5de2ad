/*
 * Mutable pair of optional source and type strings for one attachment.
 */
package com.solvonex.memasik.api.response

data class Attachment(
    var src: String?,
    var type: String?
)
