/*
 * Holds latitude and longitude as strings, plus a range that may be null.
 */
package com.dalverix.prec.network.dataModule

data class TvEventMapData(
    val lat: String,
    val lon: String,
    val range: String?,
)
