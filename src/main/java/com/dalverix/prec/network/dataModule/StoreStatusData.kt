/*
 * Status reply with code, status and message; Gson reads msgEn from JSON key en_msg, which may be
 * null.
 */
package com.dalverix.prec.network.dataModule

import com.google.gson.annotations.SerializedName

data class StoreStatusData(

    val code: String,
    val status: String,
    val msg: String,
    @SerializedName("en_msg")
    val msgEn: String?
)
