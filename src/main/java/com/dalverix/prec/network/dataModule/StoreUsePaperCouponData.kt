/*
 * Carries several barcodes in one list rather than a single barcode string.
 */
package com.dalverix.prec.network.dataModule

data class StoreUsePaperCouponData(
    val barcode: List<String>
)
