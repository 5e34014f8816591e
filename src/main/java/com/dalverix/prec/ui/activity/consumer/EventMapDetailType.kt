/*
 * Gson TypeToken for EventMapResult; EventMapResultType captures the same type.
 */
package com.dalverix.prec.ui.activity.consumer

import com.dalverix.prec.network.dataModule.EventMapResult
import com.google.gson.reflect.TypeToken

class EventMapDetailType : TypeToken<EventMapResult>()
