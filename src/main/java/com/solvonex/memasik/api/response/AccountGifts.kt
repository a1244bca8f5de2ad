/*
 * Pairs an account response with a list of Gift entries.
 */
package com.solvonex.memasik.api.response

data class AccountGifts(
    val accountResponse: AccountResponse,
    val gifts: List<Gift>,
)
