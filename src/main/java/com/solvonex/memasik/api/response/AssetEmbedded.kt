/*
 * Wraps a list of assets, empty by default, as one serializable object.
 */
package com.solvonex.memasik.api.response

import java.io.Serializable

data class AssetEmbedded(
    val assets: List<Asset> = mutableListOf()
) : Serializable
