/*
 * A serializable gift type with id, name and optional price that can be converted to a
 * DonatItemData.
 */
package com.solvonex.memasik.api.response

import com.solvonex.memasik.data.DonatItemData

import java.io.Serializable

data class GiftN(
        var id: String,
        var name: String,
        var price: Int?
) : Serializable {

    fun getDonatItemData(): DonatItemData {
        // A null price passes through unchanged, and the last argument is always false here.
        return DonatItemData(id, name, price, false)
    }

}
