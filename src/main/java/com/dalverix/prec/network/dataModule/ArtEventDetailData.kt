/*
 * Pairs a type string with a UID in one immutable value.
 */
package com.dalverix.prec.network.dataModule

data class ArtEventDetailData(
    val type:String,
    val UID:String
)
