/*
 * Holds a Gson-parsed event map response: a status code, a message with an optional English
 * variant read from the en_msg key, and a paged result whose activities each list their show
 * entries.
 */
package com.dalverix.prec.network.dataModule

import com.google.gson.annotations.SerializedName

data class EventMapResult(
    val code: String,
    val msg: String,
    @SerializedName("en_msg")
    val msgEn: String?,
    val result: Result
) {
    data class Result(
        val activity: List<Activity>?,
        val totalPage: Int,
        val page: Int,
        val totalRecords: Int
    )

    data class Activity(
        val uid: String?,
        val syncDate: String?,
        val type: String,
        val title: String?,
        val showInfo: List<ShowInfo>,
        val favorite: String
    )

    /**
     * Latitude and longitude stay strings here, unlike the nullable Doubles in
     * EventMapSearchResult.Result.
     */
    data class ShowInfo(
        val startTime: String?,
        val endTime: String?,
        val location: String?,
        val locationName: String?,
        val latitude: String?,
        val longitude: String?
    )
}
