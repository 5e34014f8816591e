/*
 * Holds one banner's id, image path and URL; the banner adapter reads only img_path.
 */
package app.adapter

data class ArtBannerListData(
    val bid: Int,
    val img_path: String,
    val open_url: String
)
