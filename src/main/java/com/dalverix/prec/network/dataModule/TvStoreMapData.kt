/*
 * Holds a latitude and longitude pair as non-null strings, unparsed.
 */
package com.dalverix.prec.network.dataModule

data class TvStoreMapData(
    val latitude: String,
    val longitude: String,
)
