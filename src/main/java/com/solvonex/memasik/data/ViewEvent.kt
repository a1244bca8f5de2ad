/*
 * Holds one view record whose six fields are all required and non-null.
 */
package com.solvonex.memasik.data

data class ViewEvent(
	val actionType : String,
	val extra : Extra,
	val objectId : String,
	val objectType : String,
	val source : String,
	val type : String
)
