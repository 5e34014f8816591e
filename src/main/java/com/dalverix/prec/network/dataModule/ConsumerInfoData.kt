package com.dalverix.prec.network.dataModule

/***
 * 用來序列化請求內容的資料架構
 */
data class ConsumerInfoData(
    val userType: String?,
    val username: String?,
    val identity: String?
)
