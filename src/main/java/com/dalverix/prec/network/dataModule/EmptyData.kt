/*
 * Holds a required type string and an optional language.
 */
package com.dalverix.prec.network.dataModule

data class EmptyData(
    val type: String,
    val language: String?
)
