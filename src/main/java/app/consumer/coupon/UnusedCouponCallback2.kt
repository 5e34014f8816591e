/*
 * OkHttp callback that loads a user's usable coupons and sets up the coupon form in
 * UseCouponActivity. Every outcome first hides the loading indicator. A network failure or a
 * non-2xx response shows a generic error and logs the cause. A successful body is parsed with Gson
 * into UsableCouponResult, and its code leads to a logout, a form update, a generic error or the
 * server's own message. For "0000" the counters are rebuilt on the callback thread and the views
 * are then updated inside runOnUiThread.
 */
package app.consumer.coupon

import android.widget.Button
import android.widget.TextView
import com.dalverix.prec.R
import com.dalverix.prec.network.dataModule.UsableCouponResult
import com.dalverix.prec.ui.activity.consumer.UseCouponActivity
import app.config.model.CommonUtil
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class UnusedCouponForStoreCallback(private val activity: UseCouponActivity) : Callback {
    // Type holder used to parse the response body into UsableCouponResult
    class UnusedCouponResultType : TypeToken<UsableCouponResult>()

    override fun onFailure(call: Call, ioException: IOException) {
        activity.hideLoading()
        var message = activity.getString(R.string.network_error)
        activity.showMessage(message)
        UseCouponActivity.logMessage(activity, "(getUnusedCoupon)fail :" + ioException.message)
    }

    override fun onResponse(call: Call, response: Response) {
        activity.hideLoading()
        var message: String
        if (!response.isSuccessful) {
            message = activity.getString(R.string.response_error)
            activity.showMessage(message)
            UseCouponActivity.logMessage(activity, "(getUnusedCoupon)response: " + response.body?.string())
        } else {
            val resp = response.body?.string()
            UseCouponActivity.logMessage(activity, "(getUnusedCoupon)success response: $resp")
            val result = Gson().fromJson(resp, UnusedCouponResultType().type) as UsableCouponResult
            // The "CN" language always uses msg; any other language prefers msgEn and falls back
            // to msg when msgEn is null or empty.
            message = if (CommonUtil.languageCode == "CN") result.msg else {
                if (result.msgEn.isNullOrEmpty()) result.msg else result.msgEn
            }
            // Codes "0004" and "4004" log the user out and show no message.
            when (result.code) {
                "0004", "4004" -> activity.logout(true)
                "0000" -> {
                    // Reset before the loop so counts and ids from an earlier response are not
                    // carried over.
                    activity.maxCouponCount = 0
                    activity.couponIds = ArrayList()
                    for (coupon in result.data) {
                        // unitPrice ends as the amount of the last coupon in data, usable or not;
                        // with empty data it keeps its previous value.
                        activity.unitPrice = coupon.amount
                        // Only coupons with both isUsed and isLocked equal to "0" are counted and
                        // collected; e.g. three coupons with one locked give maxCouponCount 2.
                        if (coupon.isUsed == "0" && coupon.isLocked == "0") {
                            activity.maxCouponCount++
                            activity.couponIds.add(coupon.couponId)
                        }
                    }
                    activity.runOnUiThread {
                        activity.findViewById<TextView>(R.id.coupon_unused).text = result.balance.toString()
                        activity.findViewById<TextView>(R.id.coupon_used).text = result.consumed.toString()
                        // With a usable coupon the quantity starts at 1 and the total equals
                        // unitPrice (e.g. 50 gives 50). Otherwise the quantity and total are 0,
                        // and send is dimmed to 0.6 alpha and disabled.
                        if (activity.maxCouponCount > 0) {
                            activity.couponCount = 1
                            activity.findViewById<TextView>(R.id.coupon_amount).text = activity.couponCount.toString()
                            activity.findViewById<TextView>(R.id.amount_total).text = (activity.couponCount * activity.unitPrice).toString()
                            activity.findViewById<Button>(R.id.btn_send).alpha = 1.0f
                            activity.findViewById<Button>(R.id.btn_send).isEnabled = true
                        } else {
                            activity.couponCount = 0
                            activity.findViewById<TextView>(R.id.coupon_amount).text = activity.couponCount.toString()
                            activity.findViewById<TextView>(R.id.amount_total).text = (activity.couponCount * activity.unitPrice).toString()
                            activity.findViewById<Button>(R.id.btn_send).alpha = 0.6f
                            activity.findViewById<Button>(R.id.btn_send).isEnabled = false
                        }
                    }
                }
                "9999" -> {
                    // Code "9999" replaces the server text with the local response error string.
                    message = activity.getString(R.string.response_error)
                    activity.showMessage(message)
                }
                else -> activity.showMessage(message)
            }
        }
    }
}
