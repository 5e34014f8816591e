package com.dalverix.prec.ui.activity.consumer

import com.dalverix.prec.network.dataModule.ConsumerInfoResult
import com.google.gson.reflect.TypeToken

// Type token used to deserialize a ConsumerInfoResult
class ConsumerInfoResultType : TypeToken<ConsumerInfoResult>()
