/*
 * Holds account-check fields, and only role and birthday are declared non-null.
 */
package com.dalverix.prec.network.dataModule

data class CheckAccountData (val username: String?,val mobile: String?,val role: String,
                             val birthday: String, val identity: String?)
