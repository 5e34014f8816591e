/*
 * Holds one store's map position and contact details; markerType and isEfun can still be changed
 * after creation.
 */
package app.consumer.coupon

data class StoreListData(
        val latitude: Double,
        val longitude: Double,
        val storeName: String,
        val address: String,
        val website: String,
        val fb: String,
        var markerType: Int,
        var isEfun: String)
