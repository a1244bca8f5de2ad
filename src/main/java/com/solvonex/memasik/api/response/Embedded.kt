/*
 * Serializable container of optional gift and user lists, where GiftNList derives a GiftN list
 * from the gifts.
 */
package com.solvonex.memasik.api.response

import com.solvonex.memasik.data.DonatItemData
import java.io.Serializable

data class Embedded(
        val gifts: List<DonatItemData>?,
        val users: List<UserData>?
) : Serializable {

    /**
     * Builds a new list on every access, taking giftN from each gift in order; null gifts gives an
     * empty list, never null.
     */
    val GiftNList:List<GiftN>
        get() {
            val giftList: MutableList<GiftN> = ArrayList()
            gifts?.forEach {
                giftList.add(it.giftN)
            }
            return giftList
        }

}
