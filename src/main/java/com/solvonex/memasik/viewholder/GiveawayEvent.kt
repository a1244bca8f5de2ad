/*
 * Pairs an event name with a value of any type.
 */
package com.solvonex.memasik.viewholder

data class GiveawayEvent<T>(val eventName: String, val value: T)
