/*
 * Models a Gson-parsed response whose result list holds dated, typed records with an optional
 * mobile number.
 */
package com.dalverix.prec.network.dataModule

import com.google.gson.annotations.SerializedName

data class StoreActivityDiscountResult(
    val code: String,
    val msg: String?,
    @SerializedName("en_msg")
    val msgEn: String?,
    val result: List<Result>,
) {
    /**
     * username is declared var, so it can be reassigned after parsing.
     */
    data class Result(
        val useDate: String,
        val type: String,
        val mobile: String?,
        var username: String
    )
}
