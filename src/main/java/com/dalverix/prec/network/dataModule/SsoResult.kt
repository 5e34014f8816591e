/*
 * Reply with a code, message and data, each a non-null string.
 */
package com.dalverix.prec.network.dataModule

data class SsoResult(
    val code: String,
    val message: String,
    val data: String
)
