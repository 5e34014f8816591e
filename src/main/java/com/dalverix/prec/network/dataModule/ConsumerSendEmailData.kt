/*
 * Request model pairing a nullable username with a required email address.
 */
package com.dalverix.prec.network.dataModule

data class ConsumerSendEmailData(
    val username: String?,
    val email: String
)
