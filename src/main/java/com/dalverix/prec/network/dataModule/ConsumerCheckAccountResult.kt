/*
 * Gson response to an account check: a nullable code, a message and an English message from
 * "en_msg", plus string fields for mail and phone verification status, role, existence and
 * username.
 */
package com.dalverix.prec.network.dataModule

import com.google.gson.annotations.SerializedName

data class ConsumerCheckAccountResult(
    val code: String?,
    val msg: String,
    @SerializedName("en_msg") val msgEn: String?,
    val mailVeriStatus: String,
    val nStatus: String?,
    val role: String,
    val ex_fun_next_member: String,
    val exist: String,
    val phoneVeriStatus: String,
    val username: String
)
