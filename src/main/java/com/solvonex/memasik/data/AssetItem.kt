package com.solvonex.memasik.data

import com.solvonex.memasik.api.response.Asset

/** A library asset picked for preview, with its row in the list. */
data class AssetItem(val asset: Asset, val position: Int)
