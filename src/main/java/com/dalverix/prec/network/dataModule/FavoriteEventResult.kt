/*
 * Gson parses this response; "en_msg" fills msgEn, and result holds activity and voucher lists
 * sharing the Activity shape, plus store fields.
 */
package com.dalverix.prec.network.dataModule

import com.google.gson.annotations.SerializedName

data class FavoriteEventResult(
    val code: String,
    val msg: String,
    @SerializedName("en_msg") val msgEn: String?,
    val result: Result
) {
    /**
     * Either list is nullable, so check before iterating.
     */
    data class Result(
        val activity: List<Activity>?,
        val voucher: List<Activity>?,
        val isEfun: String,
        val storeName: String,
        val storeId: String
    )

    /**
     * Flags such as favorite and used are strings, not booleans.
     */
    data class Activity(
        val uid: String?,
        val type: String,
        val title: String?,
        val category: String,
        val locationName: String?,
        val imageUrl: String?,
        val startDate: String?,
        val endDate: String?,
        val favorite: String,
        val syncDate: String?,
        val used: String?
    )
}
