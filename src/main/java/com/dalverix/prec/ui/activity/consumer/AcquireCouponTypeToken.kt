/*
 * Captures AcquireCouponResult as a Gson TypeToken so Gson can deserialize into that type.
 */
package com.dalverix.prec.ui.activity.consumer

import com.dalverix.prec.network.dataModule.AcquireCouponResult
import com.google.gson.reflect.TypeToken

class AcquireCouponTypeToken : TypeToken<AcquireCouponResult>()
