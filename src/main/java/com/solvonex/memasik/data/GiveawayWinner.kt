/*
 * Holds a winner's prize and user id; account is filled later by map().
 */
package com.solvonex.memasik.data

import com.solvonex.memasik.api.response.UserN

data class GiveawayWinner(
	val prize: GiveawayData.Conditions.Prize,
	val userId: Int?,
	var account: UserN?
)
