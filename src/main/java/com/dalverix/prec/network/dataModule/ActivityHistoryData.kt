/*
 * Pairs a uid with a buttonid in one immutable value object.
 */
package com.dalverix.prec.network.dataModule

data class ActivityHistoryData(
    val uid:String,
    val buttonid:String
)
