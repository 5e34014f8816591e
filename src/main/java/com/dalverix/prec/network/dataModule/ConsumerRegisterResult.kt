/*
 * Reply model for registration: a code, a Chinese message, an optional English message read from
 * the JSON key en_msg, a registration range, and nested drawing and kickoff dates.
 */
package com.dalverix.prec.network.dataModule

import com.google.gson.annotations.SerializedName

data class ConsumerRegisterResult(
    val code: String, // 回覆給前端的代碼
    val msg: String, // 中文訊息
    @SerializedName("en_msg")
    val msgEn: String?, // 英文訊息
    val registRange: String, // 註冊區間
    val result: Result
) {


    data class Result(
        val drawingDate: String, // 抽獎日期
        val drawingTime: String, // 抽獎時間
        val kickoffDate: String, // 開始日期
        val kickoffTime: String, // 開始時間
        val dateRange: String // 活動區間
    )
}
