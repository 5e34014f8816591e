package com.dalverix.prec.ui.activity.consumer

import com.dalverix.prec.network.dataModule.ConsumerInfoResult
import e.c.d.f0.a

// Type token used to deserialize a ConsumerInfoResult
class ConsumerInfoResultType : a<ConsumerInfoResult>()
