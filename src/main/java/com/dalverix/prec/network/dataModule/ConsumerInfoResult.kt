/*
 * Gson response model where code and msg sit beside an optional English message read from the
 * en_msg key, and result wraps one consumer profile.
 */
package com.dalverix.prec.network.dataModule

import com.google.gson.annotations.SerializedName

data class ConsumerInfoResult(
    val code: String,
    val msg: String,
    @SerializedName("en_msg")
    val msgEn: String?,
    val result: ConsumerData
) {

    data class ConsumerData(
        val consumer: ConsumerInfo,
    )

    /**
     * Only userId and username are declared non-null; every other profile field is nullable.
     */
    data class ConsumerInfo(
        val userId: Int,
        val username: String,
        val identity: String?,
        val mobile: String?,
        val name: String?,
        val birthday: String?,
        val email: String?,
        val city: String?,
        val area: String?,
        val idnBound: String?,
        val dataComplete: String?
    )

}
