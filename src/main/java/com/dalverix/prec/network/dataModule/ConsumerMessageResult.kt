/*
 * Gson response model where the same code, msg and en_msg envelope wraps a result holding a list
 * of News entries.
 */
package com.dalverix.prec.network.dataModule

import com.google.gson.annotations.SerializedName

data class ConsumerMessageResult(
    val code: String,
    val msg: String,
    @SerializedName("en_msg")
    val msgEn: String?,
    val result: Result
) {
    data class Result(
        val news: List<News>
    )

    /**
     * Only id and type are declared non-null; the text, link and date fields are nullable.
     */
    data class News(
        val id: Int,
        val type: String,
        val subject: String?,
        val content: String?,
        val link: String?,
        val newsDate: String?,
        val location: String?,
        val startDate: String?,
        val endDate: String?
    )
}
