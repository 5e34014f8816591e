/*
 * Gson type token that PaperCouponCallback uses to parse into StoreUsePaperCouponResult.
 */
package app.account.login

import com.dalverix.prec.network.dataModule.StoreUsePaperCouponResult
import com.google.gson.reflect.TypeToken

class PaperCouponResultType : TypeToken<StoreUsePaperCouponResult>()
