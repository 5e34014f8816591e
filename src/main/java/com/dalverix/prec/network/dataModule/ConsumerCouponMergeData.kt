/*
 * Request body sending coupon ids with an fcmKey; because the ids are a Set, any duplicates are
 * dropped before sending.
 */
package com.dalverix.prec.network.dataModule

data class ConsumerCouponMergeData(
    val couponIds: Set<String>,
    val fcmKey: String
)
