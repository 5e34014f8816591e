/*
 * Captures StoreQRCodeInfo as a Gson TypeToken, used when onCreate parses the "storeInfo" extra.
 */
package com.dalverix.prec.ui.activity.consumer

import com.dalverix.prec.network.dataModule.StoreQRCodeInfo
import com.google.gson.reflect.TypeToken

class StoreInfoTypeToken : TypeToken<StoreQRCodeInfo>()
