/*
 * Wraps a list of suggestion strings, which is empty when none is given.
 */
package com.solvonex.memasik.api.response

import java.io.Serializable

data class SuggestionEmbedded(
    val suggestions: List<String> = ArrayList()
) : Serializable
