/*
 * Holds one post as returned by the API, with its comments, reactions, attachments, tags, giveaway
 * fields and optional embedded data. getUserById turns a numeric user id into a UserN from that
 * embedded data.
 */
package com.solvonex.memasik.api.response

import com.solvonex.memasik.data.GiveawayData
import com.solvonex.memasik.data.GiveawayWinner

data class PostN(
        var comments: List<CommentN>,
        var dateCreated: String,
        var dateUpdated: String,
        var dislikes: List<Dislike>?,
        var gifts: List<Gift>?,
        var id: String,
        var idOld: Int,
        var kind: String,
        var language: String,
        var likes: List<Like>?,
        var attachments: List<PostAttachment>?,
        var tags: List<String>?,
        var text: String,
        var userId: Int,
        var views: Int,
        var _embedded: EmbeddedPostsResponse?,
        val status: String?,
        val conditions: GiveawayData.Conditions?,
        val participants: List<GiveawayData.Participant>?,
        val participantsCount: Int?,
        val winners: List<GiveawayWinner>,
){
    /**
     * Scans the embedded users in order and returns the first one whose id matches. It returns
     * null when nothing is embedded, the user list is absent or no entry matches.
     */
    fun getUserById(id: Int): UserN? {
        if(_embedded?.users == null) {
            return null
        }

        for(user in _embedded!!.users!!) {
            if(user.id == id) {
                return user
            }
        }

        return null
    }
}
