/*
 * Carries login credentials, a push key and the user type as request data.
 */
package com.dalverix.prec.network.dataModule

data class LoginData(
        val username : String,
        val password : String,
        val fcmKey: String,
        val userType : String
)
