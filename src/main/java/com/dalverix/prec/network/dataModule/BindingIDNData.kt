/*
 * Pairs an identity value with a healthId, and neither may be null.
 */
package com.dalverix.prec.network.dataModule

data class BindingIDNData(val identity: String,val healthId: String)
