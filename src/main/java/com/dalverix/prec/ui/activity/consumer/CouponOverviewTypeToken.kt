/*
 * Captures CouponOverviewResult as a Gson TypeToken so Gson can deserialize into that type.
 */
package com.dalverix.prec.ui.activity.consumer

import com.dalverix.prec.network.dataModule.CouponOverviewResult
import com.google.gson.reflect.TypeToken

class CouponOverviewTypeToken : TypeToken<CouponOverviewResult>()
