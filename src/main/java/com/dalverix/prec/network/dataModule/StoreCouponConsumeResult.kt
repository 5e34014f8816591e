/*
 * Models a Gson-parsed consumption response; each result entry records a time, an integer amount
 * and a merge code.
 */
package com.dalverix.prec.network.dataModule

import com.google.gson.annotations.SerializedName

data class StoreCouponConsumeResult(
    val code: String,
    val msg: String?,
    @SerializedName("en_msg")
    val msgEn: String?,
    val result: List<Result>,
) {
    /**
     * price may be null while amount is required; username alone is mutable.
     */
    data class Result(
        val consumeTime: String,
        val amount: Int,
        val price: Int?,
        val mergeCode: String,
        val comment: String?,
        var username: String,
    )
}
