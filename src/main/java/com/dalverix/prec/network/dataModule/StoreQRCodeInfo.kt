/*
 * Holds a store's id, name and address; action and timestamp default to empty strings.
 */
package com.dalverix.prec.network.dataModule

data class StoreQRCodeInfo(
    val storeId: Int,
    val storeName: String,
    val address: String,
    val action:String="",
    val timeStamp:String=""
)
