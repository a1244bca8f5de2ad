/*
 * Carries a count alongside the embedded posts and users object.
 */
package com.solvonex.memasik.data

data class GiveawayResponse(
    val count: Int,
    val _embedded: GiveawayResponseObject
)
