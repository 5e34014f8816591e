/*
 * Holds a refresh string and a language that may be null.
 */
package com.dalverix.prec.network.dataModule

data class NewsMessageData (
    val refresh: String,
    val language: String?
)
