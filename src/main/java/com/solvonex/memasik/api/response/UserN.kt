/*
 * Holds the same five user fields as UserData, but as mutable vars.
 */
package com.solvonex.memasik.api.response

import java.io.Serializable

data class UserN(
    var avatar: String,
    var id: Int,
    var isVip: Boolean,
    var nickname: String,
    var rank: Int
) : Serializable
