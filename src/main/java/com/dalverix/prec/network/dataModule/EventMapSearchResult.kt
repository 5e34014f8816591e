/*
 * Gson-parsed search response: status, optional messages, and a flat unpaged list of matches.
 */
package com.dalverix.prec.network.dataModule

import com.google.gson.annotations.SerializedName

data class EventMapSearchResult(
    val code: String,
    val msg: String?,
    @SerializedName("en_msg")
    val msgEn: String?,
    val result: List<Result>
) {
    /**
     * The coordinates are nullable Doubles, so a match may have no map position.
     */
    data class Result(
        val title: String,
        val date: String,
        val type: String,
        val favorite: String,
        val latitude: Double?,
        val longitude: Double?
    )
}
