/*
 * Wraps a single list of ID strings and adds no logic.
 */
package com.dalverix.prec.network.dataModule

data class StoreWeeklyCheckData(
    val weeklyTxId: List<String>
)
