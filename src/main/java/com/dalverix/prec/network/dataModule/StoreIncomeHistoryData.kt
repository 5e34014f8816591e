package com.dalverix.prec.network.dataModule

/**
 * 店家收益搜尋
 */
data class StoreIncomeHistoryData(
    val storeType: String,
    val startDate: String,
    val endDate: String,
    val email: String,
)
