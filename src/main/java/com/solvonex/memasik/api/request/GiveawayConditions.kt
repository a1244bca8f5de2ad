/*
 * Holds a giveaway's optional start date, required end date and prize.
 */
package com.solvonex.memasik.api.request

data class GiveawayConditions(
    var dateStart: String?,
    var dateEnd: String,
    var prize: GiveawayPrize,
)
