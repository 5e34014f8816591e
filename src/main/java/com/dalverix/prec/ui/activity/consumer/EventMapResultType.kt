/*
 * Gson TypeToken giving the EventMapResult type for parsing JSON responses.
 */
package com.dalverix.prec.ui.activity.consumer

import com.dalverix.prec.network.dataModule.EventMapResult
import com.google.gson.reflect.TypeToken

class EventMapResultType : TypeToken<EventMapResult>()
