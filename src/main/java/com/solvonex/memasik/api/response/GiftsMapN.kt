/*
 * The same keyed grouping as GiftsMap, but holding GiftData lists whose count is never null.
 */
package com.solvonex.memasik.api.response

import java.io.Serializable

data class GiftsMapN(var gifts: HashMap<AccountResponse, List<GiftData>>) : Serializable
