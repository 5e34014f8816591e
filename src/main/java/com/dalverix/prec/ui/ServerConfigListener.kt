/*
 * Wraps a callback as a function object and forwards each ServerConfigResult to it unchanged.
 */
package com.dalverix.prec.ui

import com.dalverix.prec.network.dataModule.ServerConfigResult

class ServerConfigListener(
    private val callback: (ServerConfigResult) -> Unit
): (ServerConfigResult) -> Unit {

    override fun invoke(result: ServerConfigResult) {
        callback.invoke(result)
    }
}
