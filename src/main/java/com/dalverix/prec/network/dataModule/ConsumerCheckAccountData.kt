/*
 * Request body for an account check, carrying a username and role that may each be null.
 */
package com.dalverix.prec.network.dataModule

data class ConsumerCheckAccountData(
    val username: String?,
    val role: String?
)
