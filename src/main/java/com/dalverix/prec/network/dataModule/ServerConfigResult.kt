/*
 * Parsed config reply whose result holds string params and forceUpdate text.
 */
package com.dalverix.prec.network.dataModule

import com.google.gson.annotations.SerializedName

data class ServerConfigResult(
    val code: String,
    val msg: String,
    @SerializedName("en_msg") val msgEn: String?,
    val result: Result
) {

    data class Result(
        val params: Map<String, String>,
        val forceUpdate: String
    )
}
