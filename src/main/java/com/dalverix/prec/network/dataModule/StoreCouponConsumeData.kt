/*
 * Carries a start and end date pair, kept as plain strings.
 */
package com.dalverix.prec.network.dataModule

data class StoreCouponConsumeData(
    val startDate: String,
    val endDate: String
)
