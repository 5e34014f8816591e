/*
 * Carries a message, a code and a nested Result of nullable strings.
 */
package com.dalverix.prec.network.dataModule

import com.google.gson.annotations.SerializedName

data class ConsumerUpdateResult(
    val msg: String,
    @SerializedName("en_msg") val msgEn: String?,
    val code: String,
    val result: Result
) {
    data class Result(
        val idnBound: String?,
        val dataComplete: String?,
        val drawResult: String?,
        val forceChgPwd: String?,
        val forceFillAllData: String?
    )
}
