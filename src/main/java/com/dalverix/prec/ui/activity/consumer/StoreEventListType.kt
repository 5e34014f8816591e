/*
 * Gson TypeToken keeping the generic List<StoreActiveEventResult.Result> type for JSON parsing.
 */
package com.dalverix.prec.ui.activity.consumer

import com.dalverix.prec.network.dataModule.StoreActiveEventResult
import com.google.gson.reflect.TypeToken

class StoreEventListType : TypeToken<List<StoreActiveEventResult.Result>>()
