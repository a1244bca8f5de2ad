/*
 * A serializable gift record like Gift but with a non-null count, plus a static helper that sums a
 * score over a list.
 */
package com.solvonex.memasik.api.response

import java.io.Serializable

data class GiftData(
        var userId: Int,
        var date: String,
        var giftId: String,
        var giftN: GiftN?,
        var account: AccountResponse?,
        var count: Int
) : Serializable {

    companion object {
        @JvmStatic
        fun getScore(list: List<GiftData>): Int {
            var score = 0
            list.forEach { item ->
                if (item.giftN != null) {
                    // Gifts with no GiftN are skipped. Otherwise each adds price times count, or
                    // just the count when the price is null. For example, price 4 and count 2 adds
                    // 8.
                    score += if (item.giftN?.price != null) item.giftN?.price!! * item.count else item.count
                }
            }
            return score
        }
    }

}
