/*
 * Pairs a userType string with a nested Consumer that holds contact details.
 */
package com.dalverix.prec.network.dataModule

data class ApplyCouponData(
    val userType:String,
    val consumer:Consumer
)
{
    /**
     * Mobile is the only non-null field here, so every other detail may be left out.
     */
    data class Consumer(
        val identity:String?,
        val mobile:String,
        val name:String?,
        val birthday:String?,
        val city: String?,
        val area:String?,
        val email:String?,
    )
}
