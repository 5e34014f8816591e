/*
 * A Gson TypeToken that captures NextAccountResult, so NextAccountCallback's fromJson gets the
 * full type.
 */
package app.callback

import com.dalverix.prec.network.dataModule.NextAccountResult
import com.google.gson.reflect.TypeToken

class NextAccountType : TypeToken<NextAccountResult>()
