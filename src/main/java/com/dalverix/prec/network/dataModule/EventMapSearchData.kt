/*
 * Event map search filters plus paging values; only effectiveDate may be null.
 */
package com.dalverix.prec.network.dataModule

data class EventMapSearchData(
    val category: String,
    val effectiveDate: String?,
    val city: String,
    /**
     * 關鍵字
     */
    val keyword: String,
    val rows: Int,
    val page: Int
)
