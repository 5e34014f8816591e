/*
 * Groups the account and method fields; mobile alone is mutable, and both mobile and identity may
 * be null.
 */
package com.dalverix.prec.network.dataModule

data class ForgetPasswordCodeData(
    val username: String,
    val userType: String,
    val type: String,
    val method: String,
    var mobile: String?,
    val identity: String?
)
