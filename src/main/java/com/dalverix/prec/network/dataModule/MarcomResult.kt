/*
 * Holds a response whose result carries optional instruction text and URL plus a list of order
 * records.
 */
package com.dalverix.prec.network.dataModule

import com.google.gson.annotations.SerializedName

data class MarcomResult(
        val code : String,
        val msg : String,
        @SerializedName("en_msg")
        val msgEn : String?,
        val result : Result
) {
    /**
     * The record list is declared non-null, while both instruction fields may be null.
     */
    data class Result(
            val instruction : String?,
            val instructionUrl : String?,
            val marcomRecords : List<MarcomRecords>
    ) {
        /**
         * Every record field is nullable, including both integer amounts.
         */
        data class MarcomRecords (
                val marketName : String?, // 場次
                val orderNo : String?, // 訂單編號
                val caseDate : String?,
                val ticketAmount : Int?, // 消費金額
                val marcomAmount : Int? // 可折抵金額
        )
    }
}
