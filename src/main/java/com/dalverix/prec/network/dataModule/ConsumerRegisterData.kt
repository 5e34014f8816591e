package com.dalverix.prec.network.dataModule

data class ConsumerRegisterData(
    val username: String, // 名稱
    val password: String, // 密碼
    val role: String, // 角色
    val fcmKey: String // 推播金鑰
) {

    data class ConsumerInfo(
        val identity: String?, // 身分證
        val mobile: String, // 消費者手機號碼
        val name: String, // 消費者名稱
        val birth: String, // 生日
        val city: String, // 縣市
        val area: String, // 行政區
        val email: String? // 信箱
    )
}
