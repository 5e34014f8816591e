/*
 * Carries a coupon id with optional consumer, store and status values.
 */
package com.dalverix.prec.network.dataModule

data class RefundQRCodeData constructor(
    val consumerId: String?,
    val storeId: String?,
    val couponId: String,
    val status: String?

)
