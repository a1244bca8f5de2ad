/*
 * An immutable serializable gift record made of a date, a gift id and a user id, with no nested
 * GiftN.
 */
package com.solvonex.memasik.api.response

import java.io.Serializable

data class GiftX(
        val date: String,
        val giftId: String,
        val userId: Int
) : Serializable
