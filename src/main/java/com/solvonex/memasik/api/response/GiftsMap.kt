/*
 * Groups Gift lists by AccountResponse key, so lookups depend on AccountResponse equality and
 * hashing.
 */
package com.solvonex.memasik.api.response

import java.io.Serializable

data class GiftsMap(var gifts: HashMap<AccountResponse, List<Gift>>) : Serializable
