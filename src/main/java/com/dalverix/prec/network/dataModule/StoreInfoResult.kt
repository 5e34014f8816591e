/*
 * Holds a store's profile as Gson decodes it from a JSON response, with the status code and
 * message at the top level and the store record nested under result.store.
 */
package com.dalverix.prec.network.dataModule

import com.google.gson.annotations.SerializedName

data class StoreInfoResult(
        val code: String,
        val msg: String,
        @SerializedName("en_msg")
        val msgEn: String?,
        val result: StoreData
) {
    data class StoreData(
            val store: StoreInfo
    )

    /**
     * Every profile field is nullable, so any reader must handle a missing value.
     */
    data class StoreInfo(
            val username: String?,
            val identity: String?,
            val name: String?,
            val culName: String?,
            val mobile: String?,
            val city: String?,
            val area: String?,
            val address: String?,
            val latitude: Double?,
            val longitude: Double?,
            val bankAccount: String?,
            val bankAccountName: String?,
            val bankAchCode: String?,
            val website: String?,
            val fb: String?,
            val userId: Int?,
            val status: String?
    )
}
