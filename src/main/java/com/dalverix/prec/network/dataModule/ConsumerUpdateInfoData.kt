/*
 * Pairs a userType string with a ConsumerInfo whose nine profile and password fields are all
 * nullable strings.
 */
package com.dalverix.prec.network.dataModule

data class ConsumerUpdateInfoData(val userType: String, val consumer: ConsumerInfo) {
    data class ConsumerInfo(
        val email: String?,
        val mobile: String?,
        val newPwd: String?,
        val checkNewPwd: String?,
        val city: String?,
        val area: String?,
        val identity: String?,
        val name: String?,
        val birthday: String?
    )
}
