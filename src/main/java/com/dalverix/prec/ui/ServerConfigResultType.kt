/*
 * Gson type token that supplies the nullable ServerConfigResult type for fromJson.
 */
package com.dalverix.prec.ui

import com.google.gson.reflect.TypeToken
import com.dalverix.prec.network.dataModule.ServerConfigResult

class ServerConfigResultType : TypeToken<ServerConfigResult?>()
