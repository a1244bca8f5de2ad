/*
 * Named entry with a float weight; the name may be absent.
 */
package com.solvonex.memasik.data

data class Region(
    val name: String? = null,
    val weight: Float
)
