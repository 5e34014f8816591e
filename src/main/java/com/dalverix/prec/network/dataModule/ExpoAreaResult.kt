/*
 * Gson-parsed response whose result is a plain string list, with the English message read from
 * en_msg.
 */
package com.dalverix.prec.network.dataModule

import com.google.gson.annotations.SerializedName

data class ExpoAreaResult(
    val code: String,
    val msg: String?,
    @SerializedName("en_msg")
    val msgEn: String?,
    val result: List<String>
)
