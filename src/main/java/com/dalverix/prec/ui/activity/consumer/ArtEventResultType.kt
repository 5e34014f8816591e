/*
 * Gson TypeToken letting JSON be parsed into an ArtEventResult instance.
 */
package com.dalverix.prec.ui.activity.consumer

import com.dalverix.prec.network.dataModule.ArtEventResult
import com.google.gson.reflect.TypeToken

class ArtEventResultType : TypeToken<ArtEventResult>()
