/*
 * Requires a barcode string; amount and comment are nullable and may be null.
 */
package com.dalverix.prec.network.dataModule

data class StoreUseCouponData(
    val barcode: String,
    val amount: String?,
    val comment: String?
)
