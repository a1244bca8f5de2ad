/*
 * Pairs giveaway posts with one user list shared among them. map() links every post author and
 * every winner to a user from that list.
 */
package com.solvonex.memasik.data

import com.solvonex.memasik.api.response.UserN

data class GiveawayResponseObject(
    val posts: List<GiveawayData>,
    val users: List<UserN>
) {

    private fun getUserById(id: Int?): UserN? {
        if(id == null) return null
        for(user in users) {
            if(user.id == id) return user
        }
        return null
    }

    fun map() {
        for(post in posts) {
            post.account = getUserById(post.userId)
            // Posts without winners keep only the author link.
            if(post.winners == null) continue
            for(winner in post.winners) {
                winner.account = getUserById(winner.userId)
            }
        }
    }
}
