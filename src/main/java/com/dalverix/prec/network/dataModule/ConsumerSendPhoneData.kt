/*
 * Request model pairing a nullable username with a required push key.
 */
package com.dalverix.prec.network.dataModule

data class ConsumerSendPhoneData(
    val username: String?, // 名稱
    val fcmKey: String // 推播金鑰
)
