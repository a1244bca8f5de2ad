/*
 * Serializable holder for three optional link strings carried by an asset response.
 */
package com.solvonex.memasik.api.response

import java.io.Serializable

data class AssetLinks(
        val self: String?,
        val next: String?,
        val nextCursor: String?
) : Serializable
