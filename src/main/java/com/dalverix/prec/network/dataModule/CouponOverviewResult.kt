/*
 * Gson-mapped shape of a coupon overview response: a code and messages, with optional English
 * variants, wrapping a Result whose CouponOverview totals consumed and balance and nests per-type
 * totals, each listing merged coupon records.
 */
package com.dalverix.prec.network.dataModule

import com.google.gson.annotations.SerializedName

data class CouponOverviewResult(
    val code: String,
    val msg: String,
    @SerializedName("en_msg") val msgEn: String?,
    val text: String?,
    @SerializedName("en_text") val textEn: String?,
    val result: Result
) {
    data class Result(
        val couponOverview: CouponOverview /*不是陣列 但有用object包*/
    )

    data class CouponOverview(
        val consumed: Int,
        val balance: Int,

        val couponTypeInfoList: List<CouponTypeInfo>?
    )

    data class CouponTypeInfo(
        val consumed: Int,
        val balance: Int,
        val mergedCouponList: List<MergedCouponList>?
    )

    data class CouponInfoList(
        val couponId: String,
        val isUsed: Int,
        val isLocked: Int,
        val amount: Int
    )

    data class MergedCouponList(
        val mergeCode: String,
        val consumerId: Int,
        val storeId: Int,
        val storeName: String,
        val consumeTime: String,
        val useType: String,
        val mergedAmount: Int,
        val isRefund: String
    )

}
