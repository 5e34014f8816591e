/*
 * Reply code, messages and an integer validity time; the nullable English message is read from
 * JSON key en_msg.
 */
package com.dalverix.prec.network.dataModule

import com.google.gson.annotations.SerializedName

data class ConsumerSendPhoneResult(
    val code: String, // 回覆給前端的代碼
    val msg: String, // 中文訊息
    @SerializedName("en_msg")
    val msgEn: String?, // 英文訊息
    val validTime: Int // 有效時間
)
