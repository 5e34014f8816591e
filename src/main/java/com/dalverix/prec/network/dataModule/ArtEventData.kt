/*
 * Groups filter and paging values into one object with several optional query fields.
 */
package com.dalverix.prec.network.dataModule

data class ArtEventData(
    val type:String,

    val category: String,
    val effectiveDate:String,

    val city:String,
    val keyword:String,

    val rows:Int,
    val page:Int,

    val menu:String? = "",
    val query1: String? = "",
    val query2:String? = ""
)
