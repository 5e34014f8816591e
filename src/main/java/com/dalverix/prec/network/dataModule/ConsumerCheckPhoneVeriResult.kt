/*
 * Gson response to a phone verification check: a nullable code, a result string, a message and an
 * English message from "en_msg".
 */
package com.dalverix.prec.network.dataModule

import com.google.gson.annotations.SerializedName

data class ConsumerCheckPhoneVeriResult(
    val code: String?,
    val result: String,
    val msg: String,
    @SerializedName("en_msg") val msgEn: String?
)
