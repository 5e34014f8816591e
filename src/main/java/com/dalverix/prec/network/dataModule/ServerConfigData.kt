/*
 * Bundles the Android version, group id and language as three strings.
 */
package com.dalverix.prec.network.dataModule

data class ServerConfigData(
    val androidVer: String,
    val groupId: String,
    val language: String
)
