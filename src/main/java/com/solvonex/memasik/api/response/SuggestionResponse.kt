/*
 * Pairs optional embedded suggestions and links with a count that is never null.
 */
package com.solvonex.memasik.api.response

import java.io.Serializable

data class SuggestionResponse(
    val _embedded: SuggestionEmbedded?,
    val _links: AssetLinks?,
    val count: Int
) : Serializable
