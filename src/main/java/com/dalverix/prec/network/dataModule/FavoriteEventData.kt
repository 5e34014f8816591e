/*
 * Wraps a single type string as this value's only field.
 */
package com.dalverix.prec.network.dataModule

data class FavoriteEventData(
    val type: String
)
