/*
 * Holds a coupon acquisition response parsed by Gson, with the JSON key en_msg mapped onto msgEn,
 * which may be null.
 */
package com.dalverix.prec.network.dataModule

import com.google.gson.annotations.SerializedName

data class AcquireCouponResult(
    val code:String,
    val msg:String,
    @SerializedName("en_msg")
    val msgEn:String?,
    val lotteryStatus:Int,
    val lotteryTime:String,
    val period:String
)
