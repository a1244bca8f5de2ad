/*
 * A serializable gift record whose count defaults to 1 and may be null, plus a static helper that
 * sums a score over a list of gifts.
 */
package com.solvonex.memasik.api.response

import java.io.Serializable

data class Gift(
    var userId: Int,
    var date: String,
    var giftId: String,
    var giftN: GiftN?,
    var account: AccountResponse?,
    var count: Int? = 1
) : Serializable {

    companion object {
        @JvmStatic
        fun getScore(list: List<Gift>): Int {
            var score = 0
            list.forEach { item ->
                if (item.giftN != null) {
                    // Gifts with no GiftN add nothing. Otherwise each adds price times count, or
                    // just the count when the price is null, with a null count read as 1. For
                    // example, price 5 and count 3 adds 15, and price null with count null adds 1.
                    score += if (item.giftN?.price != null) item.giftN?.price!! * (item.count
                        ?: 1) else (item.count ?: 1)
                }
            }
            return score
        }
    }

}
