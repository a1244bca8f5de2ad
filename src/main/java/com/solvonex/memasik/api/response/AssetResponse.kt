/*
 * Serializable page of assets: optional embedded content and links, plus a non-null count.
 */
package com.solvonex.memasik.api.response

import java.io.Serializable

data class AssetResponse(
        val _embedded: AssetEmbedded?,
        val _links: AssetLinks?,
        val count: Int
):Serializable
