/*
 * Gson parses this response: code and messages, with "en_msg" mapped to msgEn, plus four integer
 * counts covering activities, vouchers, voucher expos and used vouchers.
 */
package com.dalverix.prec.network.dataModule

import com.google.gson.annotations.SerializedName

data class FavoriteAmountData(
    val code: String,
    val msg: String?,
    @SerializedName("en_msg") val msgEn: String?,
    val result: AmountResult
) {
    data class AmountResult(
        val activityCount: Int,
        val voucherCount: Int,
        val voucherExpoCount: Int,
        val voucherUsedCount: Int
    )
}
