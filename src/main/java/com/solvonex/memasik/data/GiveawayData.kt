/*
 * Holds one giveaway post together with the users embedded alongside it. After construction, map()
 * fills the account fields for the post author and for each winner by searching _embedded.users by
 * id. Each account stays null until map() runs, or stays null when no user matches.
 */
package com.solvonex.memasik.data

import com.solvonex.memasik.api.response.CommentN
import com.solvonex.memasik.api.response.EmbeddedPostsResponse
import com.solvonex.memasik.api.response.PostAttachment
import com.solvonex.memasik.api.response.UserN

class GiveawayData (
    val id: String?,
    val idOld: Int?,
    val dateCreated: String?,
    val dateUpdated: String?,
    val userId: Int?,
    val kind: String?,
    val language: String?,
    val views: Int?,
    val status: String?,
    val text: String?,
    val attachments: List<PostAttachment>?,
    val conditions: Conditions?,
    val comments: List<CommentN>?,
    val participants: List<Participant>?,
    val participantsCount: Int?,
    val winners: List<GiveawayWinner>?,
    val _embedded: EmbeddedPostsResponse,
    var account: UserN?,
    var isExpanded: Boolean? = false
) {

    data class Participant(
        val date: String,
        val userId: Int
    )

    data class Conditions(
        val dateEnd: String?,
        val prize: Prize?
    ) {
        data class Prize(
            val kind: String?,
            val amount: Int?
        )
    }

    /**
     * Linear scan that returns the first user whose id equals id. Returns null when id is null,
     * when the users list is null or when nothing matches.
     */
    fun getUserById(id: Int?): UserN? {
        if(id == null) return null
        if(_embedded.users == null) return null
        for(i in _embedded.users!!) {
            if(i.id == id) return i
        }
        return null
    }

    fun map() {
        this.account = getUserById(this.userId)
        // When there is no winners list, only the author's account gets set.
        val winners = winners ?: return

        for(i in winners) {
            i.account = getUserById(i.userId)
        }
    }
}
