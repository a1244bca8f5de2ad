package com.solvonex.memasik.data

import com.solvonex.memasik.api.response.UserN

data class GiveawayResponseObject(
    val posts: List<GiveawayData>,
    val users: List<UserN>
) {

    private fun getUserById(id: Int?): UserN? {
        if(id == null) return null
        for(i in users) {
            if(i.id == id) return i
        }
        return null
    }

    /**
     * Looks up authors and winners in this object's users, not each post's own _embedded; ids with
     * no match overwrite account with null.
     */
    fun map() {
        for(i in posts) {
            i.account = getUserById(i.userId)
            if(i.winners == null) continue
            for(j in i.winners) {
                j.account = getUserById(j.userId)
            }
        }
    }
}
