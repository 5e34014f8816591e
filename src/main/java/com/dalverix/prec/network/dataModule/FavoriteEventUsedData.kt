/*
 * Carries a use period as two date strings, kept unparsed.
 */
package com.dalverix.prec.network.dataModule

data class FavoriteEventUsedData(
    val useDateStart: String,
    val useDateEnd: String
)
