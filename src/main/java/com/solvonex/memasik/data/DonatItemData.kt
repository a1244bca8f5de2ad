package com.solvonex.memasik.data

import com.solvonex.memasik.api.response.GiftN
import java.io.Serializable

/** A gift that can be sent to a post, and whether it is selected. */
data class DonatItemData(val id: String, val name: String, val price: Int?, var selected: Boolean) : Serializable {

    val giftN: GiftN
        get() = GiftN(id, name, price)
}
