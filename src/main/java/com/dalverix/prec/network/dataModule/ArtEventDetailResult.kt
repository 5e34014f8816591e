/*
 * Holds the Gson-mapped response for an art event detail request. Status code and messages wrap a
 * Result with event fields, title lines, body entries that carry links, and action buttons.
 */
package com.dalverix.prec.network.dataModule

import com.google.gson.annotations.SerializedName

/**
 * The en_msg key is mapped onto msgEn, and unannotated properties match JSON keys of the same
 * name.
 */
data class ArtEventDetailResult(
    val code: String,
    val msg: String,
    @SerializedName("en_msg")
    val msgEn: String?,
    val result: Result
) {

    data class Result(
        val area: String?,
        val ecPcode: String?,
        val city: String?,
        val imageUrl: String?,
        val favorite: String?,
        val appDeal: String?,
        val used: String?,
        val title: List<String>?,
        val body: List<StringLink>?,
        val shareUrl: String?,
        val btnCtrl: Int,
        val buttons: List<ButtonLink>?
    )

    data class StringLink(
        val value: List<String?>?,
        val link: List<Link>?
    )

    data class Link(
        val url: String?,
        val type: String?
    )

    /**
     * Button JSON uses lowercase keys such as displayname and buttonid, so annotations map them
     * onto camel-case properties.
     */
    data class ButtonLink(

        @SerializedName("displayname")
        val displayName: String? = "",

        @SerializedName("buttonid")
        val buttonId: String? = "",

        @SerializedName("history")
        val historyList: List<String>?,

        @SerializedName("url")
        val url: String? = ""
    )
}
