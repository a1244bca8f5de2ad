/*
 * Describes a serializable asset whose preview and full image URLs are built from its id and whose
 * favorite state is kept as a "favorites" entry in its collections list.
 */
package com.solvonex.memasik.api.response

import java.io.Serializable

data class Asset(
    val id: String?,
    val title: String?,
    val keywords: MutableList<String>? = mutableListOf(),
    val description: String?,
    val kind: String,
    val collections: MutableList<String>? = mutableListOf(),
    var scale: Float = 1f,
    var selected: Boolean = false,
    var favorite: Boolean = false
) : Serializable {

    val preview: String
        get() = "https://assets.example/api/v1/assets/$id/image?size=250p"

    val full: String
        get() = "https://assets.example/api/v1/assets/$id/image?size=1080p"

    /**
     * Removes or adds the "favorites" entry so isFavorite flips; when collections is null nothing
     * changes.
     */
    fun toggleFavorite() {
        if (isFavorite) {
            collections?.remove("favorites")
        } else {
            collections?.add("favorites")
        }
    }

    val isFavorite: Boolean
        get() = collections?.contains("favorites") ?: false

    val isSticker: Boolean
        get() = kind == "sticker"

    /**
     * Hashes by id alone, giving 0 for a null id; assets equal under the generated equals share an
     * id, so their hashes match.
     */
    override fun hashCode(): Int {
        return id?.hashCode() ?: 0
    }

}
