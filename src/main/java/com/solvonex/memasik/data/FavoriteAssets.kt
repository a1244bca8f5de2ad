package com.solvonex.memasik.data

import com.solvonex.memasik.api.response.Asset

/** The favourite library assets kept in preferences. */
class FavoriteAssets(val favoriteAssets: MutableList<Asset> = ArrayList())
