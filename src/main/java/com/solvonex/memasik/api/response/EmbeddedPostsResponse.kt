/*
 * Holds nullable lists of posts, users and gifts, and turns the gifts into DonatItemData entries,
 * one per gift, in list order.
 */
package com.solvonex.memasik.api.response

import com.solvonex.memasik.data.DonatItemData

data class EmbeddedPostsResponse(
    var posts: List<PostN>?,
    var users: List<UserN>?,
    var gifts: List<GiftN>?
) {

    fun getDonatItemData(): List<DonatItemData> {
        val list = mutableListOf<DonatItemData>()
        // A null gifts list gives back an empty list, not null.
        gifts?.forEach {
            list.add(it.getDonatItemData())
        }
        return list
    }
}
