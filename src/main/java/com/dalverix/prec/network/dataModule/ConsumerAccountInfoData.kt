/*
 * Holds consumer account details as a plain value class: the first four properties are non-null
 * and the remaining five may be null.
 */
package com.dalverix.prec.network.dataModule

data class ConsumerAccountInfoData (val username: String,val password: String,
                                    val fcmKey: String,val email: String,
                                    val identity: String?,val name: String?,
                                    val birthday: String?,val city: String?,
                                    val area: String?)
