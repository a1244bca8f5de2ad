/*
 * Holds two read-only Int lists, and the backticks let by be used as a property name.
 */
package com.solvonex.memasik.api.response

data class IgnoredData(
    val `by`: List<Int>,
    val i: List<Int>
)
