/*
 * Gson response model holding a code, a message and an optional English message read from the
 * "en_msg" key.
 */
package com.dalverix.prec.network.dataModule

import com.google.gson.annotations.SerializedName

data class ConsumerAccountInfoResult(
    val code: String,
    val msg: String,
    @SerializedName("en_msg") val msgEn: String?
)
