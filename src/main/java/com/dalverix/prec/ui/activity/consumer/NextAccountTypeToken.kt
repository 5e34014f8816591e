/*
 * Captures NextAccountResult as a Gson TypeToken so Gson can deserialize into that type.
 */
package com.dalverix.prec.ui.activity.consumer

import com.dalverix.prec.network.dataModule.NextAccountResult
import com.google.gson.reflect.TypeToken

class NextAccountTypeToken : TypeToken<NextAccountResult>()
