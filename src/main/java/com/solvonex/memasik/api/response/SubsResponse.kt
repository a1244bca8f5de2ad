/*
 * Wraps optional embedded subscriptions with a required total count and an optional count.
 */
package com.solvonex.memasik.api.response

data class SubsResponse(
        var _embedded: EmbeddedSubs?,
        var totalCount: Int,
        var count: Int?
)
