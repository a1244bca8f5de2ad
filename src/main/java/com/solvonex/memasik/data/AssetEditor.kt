package com.solvonex.memasik.data

import com.solvonex.memasik.api.response.Asset

/** A library asset chosen for the editor, with its row in the list. */
data class AssetEditor(val asset: Asset, val position: Int)
