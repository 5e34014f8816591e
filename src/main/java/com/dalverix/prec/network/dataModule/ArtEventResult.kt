/*
 * Models a paged art-event response decoded with Gson: a status code and messages wrapping paging
 * counts, an optional activity list and a banner carousel.
 */
package com.dalverix.prec.network.dataModule

import com.google.gson.annotations.SerializedName

/**
 * Only msgEn is renamed, so every other property name must match its JSON key exactly.
 */
data class ArtEventResult(val code: String, val msg: String, @SerializedName("en_msg") val msgEn: String?, val result: Result){
    data class Result(val totalPage: Int, val page: Int, val totalRecords: Int, val activity: List<Activity>?, val banners: Banner)
    data class Activity(val uid: String?, val type: String, val title: String?, val category: String, val locationName: String?, val imageUrl: String?, val startDate: String?, val endDate: String?, val favorite: String)
    data class Banner(val carousel_time: String, val list: List<Data>)
    data class Data(val bid: Int, val img_path: String, val open_url: String)
}
