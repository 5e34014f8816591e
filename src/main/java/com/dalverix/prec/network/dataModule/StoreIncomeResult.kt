/*
 * Data classes that Gson fills from a store income response: a status code and messages wrap a
 * Result holding the income total, per-day amounts and per-week transactions.
 */
package com.dalverix.prec.network.dataModule

import com.google.gson.annotations.SerializedName

data class StoreIncomeResult(
    val code: String,
    val msg: String,
    @SerializedName("en_msg")
    val msgEn: String?,
    val result: Result
) {
    data class Result(
        val statTime: String,
        val incomeTotal: Int,
        val dailyTransaction: List<DailyTransaction>,
        val weeklyTransaction: List<WeeklyTransaction>,
        val verifyMsg: String,
        @SerializedName("enVerifyMsg")
        val verifyMsgEn: String,
        val verifyCode: String
    )

    data class DailyTransaction(
        val showDate: String,
        val showAmount: Int,
    )

    /**
     * The statusDesc field is the only var in these classes, so it alone can be reassigned after
     * parsing.
     */
    data class WeeklyTransaction(
        val weeklyTxId: String,
        val startDate: String,
        val endDate: String,
        val totalAmount: Int,
        val isConfirm: String,
        var statusDesc: String
    )
}
