package com.dalverix.prec.network.dataModule

/**
 * 店家優惠使用--明細
 */
data class StoreDiscountUseDetailData(
    val uid: String
)
