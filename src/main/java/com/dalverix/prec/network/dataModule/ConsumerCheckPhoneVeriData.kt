/*
 * Request body sending a username with its verification code, either of which may be null.
 */
package com.dalverix.prec.network.dataModule

data class ConsumerCheckPhoneVeriData(
    val username: String?,
    val veriCode: String?
)
