/*
 * A Gson TypeToken that captures SsoResult, so SsoCallback's fromJson gets the full type.
 */
package app.callback

import com.dalverix.prec.network.dataModule.SsoResult
import com.google.gson.reflect.TypeToken

class SsoResultType : TypeToken<SsoResult>()
