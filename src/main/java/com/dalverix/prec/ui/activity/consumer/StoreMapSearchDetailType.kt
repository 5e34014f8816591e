/*
 * Gson TypeToken for StoreMapSearchResult; StoreMapSearchResultType captures the same type.
 */
package com.dalverix.prec.ui.activity.consumer

import com.dalverix.prec.network.dataModule.StoreMapSearchResult
import com.google.gson.reflect.TypeToken

class StoreMapSearchDetailType : TypeToken<StoreMapSearchResult>()
