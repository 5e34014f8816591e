/*
 * Gson TypeToken for ExpoAreaResult; ExpoAreaResultType captures the same type.
 */
package com.dalverix.prec.ui.activity.consumer

import com.dalverix.prec.network.dataModule.ExpoAreaResult
import com.google.gson.reflect.TypeToken

class ExpoAreaDetailType : TypeToken<ExpoAreaResult>()
