/*
 * Holds a Gson-parsed response: a status code, optional messages with the English one read from
 * "en_msg", and a list of discount entries, each with its use count.
 */
package com.dalverix.prec.network.dataModule

import com.google.gson.annotations.SerializedName

data class StoreDiscountUseCountResult(
    val code: String,
    val msg: String?,
    @SerializedName("en_msg")
    val msgEn: String?,
    val result: List<Result>
) {
    data class Result(
        val uid: String,
        val title: String,
        val location: String,
        val startDate: String,
        val endDate: String,
        val imageUrl: String,
        val count: Int
    )
}
