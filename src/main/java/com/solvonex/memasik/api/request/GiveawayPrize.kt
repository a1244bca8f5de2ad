/*
 * Pairs a prize kind string with its integer amount.
 */
package com.solvonex.memasik.api.request

data class GiveawayPrize(
    var kind: String,
    var amount: Int,
)
