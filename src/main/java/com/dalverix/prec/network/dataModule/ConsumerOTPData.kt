package com.dalverix.prec.network.dataModule

/***
 * 用來序列化請求內容的資料架構
 */
data class ConsumerOTPData(
    val identity: String,
    val mobile: String?,
    val otpCode: String,
)
