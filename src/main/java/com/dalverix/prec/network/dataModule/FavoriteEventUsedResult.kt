/*
 * Models a reply holding a code, a message, an optional English message read from the "en_msg"
 * key, and a Result listing used vouchers.
 */
package com.dalverix.prec.network.dataModule

import com.google.gson.annotations.SerializedName

data class FavoriteEventUsedResult(
    val code: String,
    val msg: String,
    @SerializedName("en_msg")
    val msgEn: String?,
    val result: Result
) {

    /**
     * Counts default to zero, but voucherUsed has no default and may be null, so callers must
     * null-check it before iterating.
     */
    data class Result(
        val voucherUsedCount: Int = 0,
        val voucherUsedTotal : Int = 0,
        val voucherUsed : List<Activity>?
    )

    /**
     * Every field is nullable, so reads need null handling despite the empty-string or zero
     * defaults.
     */
    data class Activity(
        val UID : String? = "",
        val area: String? = "",
        val city: String? = "",
        val type: String? = "",
        val title: String? = "",
        val category: String? = "",
        val locationName: String? = "",
        val imageUrl: String? = "",
        val startDate: String? = "",
        val endDate: String? = "",
        val syncDate: String? = "",
        val favorite : String? = "",
        val used : String? = "",
        val useDate : String? = "",
        val useStore : String? = "",
        val useAmt : Int? = 0,
        val useNote : String? = "",
        val displayTag: String? = ""
    )
}
