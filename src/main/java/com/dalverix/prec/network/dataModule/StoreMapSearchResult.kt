/*
 * Holds the list of stores a map search returns, decoded by Gson, with the status code and message
 * alongside.
 */
package com.dalverix.prec.network.dataModule

import com.google.gson.annotations.SerializedName

data class StoreMapSearchResult(
        val code: String,
        val msg: String,
        @SerializedName("en_msg")
        val msgEn: String?,
        val result: List<Result>
) {
    /**
     * Name, location and phone are non-null types here, while the links, the coordinates and
     * isEfun may be null.
     */
    data class Result(
            val culName: String,
            val city: String,
            val area: String,
            val address: String,
            val tel: String,
            val fb: String?,
            val website: String?,
            val latitude: Double?,
            val longitude: Double?,
            val isEfun: String?
    )
}
