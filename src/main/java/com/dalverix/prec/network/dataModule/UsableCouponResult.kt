/*
 * Holds a Gson-parsed response with integer balance and consumed totals and a list of coupons.
 */
package com.dalverix.prec.network.dataModule

import com.google.gson.annotations.SerializedName

data class UsableCouponResult(
    val code: String,
    val msg: String,
    @SerializedName("en_msg")
    val msgEn: String?,
    val balance: Int,
    val consumed: Int,
    val data: List<Data>
) {
    /**
     * One coupon entry, whose isLocked and isUsed flags arrive as strings, not booleans.
     */
    data class Data(
        val couponId: String,
        val isLocked: String,
        val isUsed: String,
        val amount: Int,
        val userId: Int
    )
}
