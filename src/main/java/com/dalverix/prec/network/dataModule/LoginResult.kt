/*
 * Holds a login response: the user id, token, role, messages and account flags, with the English
 * message read from en_msg.
 */
package com.dalverix.prec.network.dataModule

import com.google.gson.annotations.SerializedName

/**
 * Only status, msgEn and the trailing flag strings are declared nullable.
 */
data class LoginResult(
        val id : Int,
        val code : String,
        val token : String,
        val msg : String,
        @SerializedName("en_msg")
        val msgEn : String?,

        val role : String,
        val status : String?,
        val activeDate : String,

        val forceChgPwd : String?,
        val idnBound : String?,
        val dataComplete: String?,
        val drawResult: String?,
        val forceFillAllData: String?,
        val feedbackStatus: String?
)
