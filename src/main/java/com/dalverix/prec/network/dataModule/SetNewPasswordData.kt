/*
 * Holds username, userType, newPwd, checkNewPwd and code, all non-null strings.
 */
package com.dalverix.prec.network.dataModule

data class SetNewPasswordData(
    val username: String,
    val userType: String,
    val newPwd: String,
    val checkNewPwd: String,
    val code: String
)
