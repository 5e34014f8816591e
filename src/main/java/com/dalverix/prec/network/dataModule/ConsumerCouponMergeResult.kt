/*
 * Gson response to a coupon merge, with a code and messages at the top level and the merged coupon
 * in a nested result object.
 */
package com.dalverix.prec.network.dataModule

import com.google.gson.annotations.SerializedName

data class ConsumerCouponMergeResult(
    val code: String,
    val msg: String,
    @SerializedName("en_msg") val msgEn: String?,
    val result: Result
) {
    /**
     * The new coupon id, with a valid period that may be absent and then reads as null.
     */
    data class Result(
        val newCouponId: String,
        val validPeriod: Int?
    )
}
