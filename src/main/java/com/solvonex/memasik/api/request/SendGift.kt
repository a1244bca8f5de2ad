/*
 * Carries only the string id of the gift to send.
 */
package com.solvonex.memasik.api.request

data class SendGift(
    val giftId: String,
)
