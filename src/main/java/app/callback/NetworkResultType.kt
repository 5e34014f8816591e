/*
 * A Gson TypeToken that captures NetworkResult, so NetworkCallback's fromJson gets the full type.
 */
package app.callback

import com.dalverix.prec.network.dataModule.NetworkResult
import com.google.gson.reflect.TypeToken

class NetworkResultType : TypeToken<NetworkResult>()
