/*
 * Gives Gson a TypeToken so JSON parses into ConsumerCouponMergeResult.
 */
package com.dalverix.prec.ui.activity.consumer

import com.google.gson.reflect.TypeToken
import com.dalverix.prec.network.dataModule.ConsumerCouponMergeResult

class ConsumerCouponMergeResultToken : TypeToken<ConsumerCouponMergeResult>()
