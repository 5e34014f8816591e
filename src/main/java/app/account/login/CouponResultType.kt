/*
 * Gson type token that lets StoreCouponCallback parse a reply body into NetworkResult.
 */
package app.account.login

import com.dalverix.prec.network.dataModule.NetworkResult
import com.google.gson.reflect.TypeToken

class CouponResultType : TypeToken<NetworkResult>()
