/*
 * Pairs a nullable store id with coupon ids; the Set holds no duplicates.
 */
package com.dalverix.prec.network.dataModule

data class ConsumerUseCouponData(val storeId : Int? , val couponIds :Set<String>)
