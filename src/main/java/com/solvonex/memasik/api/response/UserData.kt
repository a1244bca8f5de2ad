/*
 * Read-only user profile; being Serializable lets instances go through Java serialization.
 */
package com.solvonex.memasik.api.response

import java.io.Serializable

data class UserData(
    val avatar: String,
    val id: Int,
    val isVip: Boolean,
    val nickname: String,
    val rank: Int
) : Serializable
