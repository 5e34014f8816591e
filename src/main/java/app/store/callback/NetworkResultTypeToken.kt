/*
 * Gives Gson the full NetworkResult type for parsing response JSON.
 */
package app.store.callback

import com.google.gson.reflect.TypeToken
import com.dalverix.prec.network.dataModule.NetworkResult

class NetworkResultTypeToken : TypeToken<NetworkResult>()
