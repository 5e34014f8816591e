/*
 * Captures the MarcomResult type as a TypeToken, so Gson can be given its full type.
 */
package com.dalverix.prec.ui.activity.consumer

import com.dalverix.prec.network.dataModule.MarcomResult

import com.google.gson.reflect.TypeToken

class MarcomResultToken : TypeToken<MarcomResult>()
