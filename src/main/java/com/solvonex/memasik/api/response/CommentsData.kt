/*
 * Serializable pair of non-null integer ids, named id and account_id.
 */
package com.solvonex.memasik.api.response

import java.io.Serializable

data class CommentsData(
    var id: Int,
    var account_id: Int
):Serializable
