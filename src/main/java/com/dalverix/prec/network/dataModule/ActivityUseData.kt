/*
 * Wraps a single uid string in an immutable data class.
 */
package com.dalverix.prec.network.dataModule

data class ActivityUseData(
    val uid:String
)
