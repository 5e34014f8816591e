/*
 * Request body pairing an activity type string with a store id.
 */
package com.dalverix.prec.network.dataModule

data class ConsumerActivityData(
    val type: String,
    val storeId: String
)
