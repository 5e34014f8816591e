/*
 * Captures ConsumerInfoResult as a Gson TypeToken so Gson can deserialize into that type.
 */
package com.dalverix.prec.ui.activity.consumer

import com.dalverix.prec.network.dataModule.ConsumerInfoResult
import com.google.gson.reflect.TypeToken

class ConsumerInfoTypeToken : TypeToken<ConsumerInfoResult>()
