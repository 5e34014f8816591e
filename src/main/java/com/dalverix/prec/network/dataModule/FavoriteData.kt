/*
 * Pairs a type string with a list of UID strings.
 */
package com.dalverix.prec.network.dataModule

data class FavoriteData(
    val type: String,
    val UID: List<String>
)
