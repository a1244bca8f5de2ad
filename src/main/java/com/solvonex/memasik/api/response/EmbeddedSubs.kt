/*
 * Pairs a nullable subscriptions list with a nullable users list, with no logic of its own.
 */
package com.solvonex.memasik.api.response

data class EmbeddedSubs(var subscriptions: List<SubscriptionN>?, var users: List<UserN>?)
