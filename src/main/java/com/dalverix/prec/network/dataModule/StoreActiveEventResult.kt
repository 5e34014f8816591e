/*
 * Models a Gson-parsed response: a status code, optional messages, and a nullable list of entries.
 */
package com.dalverix.prec.network.dataModule

import com.google.gson.annotations.SerializedName

data class StoreActiveEventResult(
    val code: String,
    val msg: String?,
    @SerializedName("en_msg")
    val msgEn: String?,
    val result: List<Result>?,
) {
    /**
     * Every field has a default, so Kotlin generates a no-argument constructor and Gson leaves
     * absent fields as empty strings.
     */
    data class Result(
        @SerializedName("type")
        val type: String = "",
        @SerializedName("name")
        val name: String = "",
        @SerializedName("queryname1")
        val queryName1: String = "",
        @SerializedName("queryname2")
        val queryName2: String = ""
    )

}
