/*
 * Holds a Gson-parsed detail response: a code, optional messages with the English one read from
 * "en_msg", and a list of single uses, each with date, type, optional mobile and sex.
 */
package com.dalverix.prec.network.dataModule

import com.google.gson.annotations.SerializedName

/**
 * 店家優惠使用--明細
 */
data class StoreDiscountUseDetailResult(
    val code: String,
    val msg: String?,
    @SerializedName("en_msg")
    val msgEn: String?,
    val result: List<Result>
) {
    data class Result(
        val useDate: String,
        val type: String,
        val mobile: String?,
        val sex: String,
    )
}
