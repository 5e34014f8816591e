/*
 * Record pairing a type key with an optional display name and an item count.
 */
package app.adapter

data class FavoriteTypeData(
    val type: String,
    val typeName: String?,
    val count: Int
) {
    override fun toString(): String {
        return "ArtFavoriteTypeData(" +
                "type=$type, " +
                "typeName=$typeName, " +
                "count=$count" +
                ")"
    }
}
