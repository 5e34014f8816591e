/*
 * Fetches the user's coupons for UseCouponCodeActivity and prepares its send form. On a 2xx reply
 * with code "0000", the callback counts coupons that are neither used nor locked into
 * maxCouponCount and couponIds. It then posts updateCouponView to the UI thread to show the
 * balance and consumed totals and preset the amount. Codes "0004" and "4004" log out, while
 * failures and other codes show a message.
 */
package app.consumer.coupon

import android.widget.Button
import android.widget.TextView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dalverix.prec.R
import com.dalverix.prec.network.dataModule.UsableCouponResult
import com.dalverix.prec.ui.activity.consumer.UseCouponCodeActivity
import app.config.model.CommonUtil
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class UnusedCouponCallback(val activity: UseCouponCodeActivity) : Callback {

    companion object {
        fun updateCouponView(activity: UseCouponCodeActivity, result: UsableCouponResult) {
            // Balance and consumed are taken straight from the result, not from the filtered count
            // built in onResponse.
            activity.findViewById<TextView>(R.id.coupon_unused).text = result.balance.toString()
            activity.findViewById<TextView>(R.id.coupon_used).text = result.consumed.toString()
            // With any usable coupon, the amount starts at 1, amount_total reads 100, and the send
            // button is enabled at full opacity. With none usable, both read 0 and the button is
            // dimmed to half opacity and disabled.
            if (activity.maxCouponCount > 0) {
                activity.couponCount = 1
                activity.findViewById<TextView>(R.id.coupon_amount).text = activity.couponCount.toString()
                activity.findViewById<TextView>(R.id.amount_total).text = (activity.couponCount * 100).toString()
                activity.findViewById<Button>(R.id.btn_send).alpha = 1.0f
                activity.findViewById<Button>(R.id.btn_send).isEnabled = true
            } else {
                activity.couponCount = 0
                activity.findViewById<TextView>(R.id.coupon_amount).text = activity.couponCount.toString()
                activity.findViewById<TextView>(R.id.amount_total).text = (activity.couponCount * 100).toString()
                activity.findViewById<Button>(R.id.btn_send).alpha = 0.5f
                activity.findViewById<Button>(R.id.btn_send).isEnabled = false
            }
        }
    }

    override fun onFailure(call: Call, e: IOException) {
        // Handle request failure
        activity.hideLoading()
        activity.showMessage(activity.getString(R.string.network_error))
        UseCouponCodeActivity.logResponse(activity, "(getUnusedCoupon)fail :"+e.message)
    }

    override fun onResponse(call: Call, response: Response) {
        // Handle response
        activity.hideLoading()
        if (!response.isSuccessful) {
            activity.showMessage(activity.getString(R.string.response_error))
            UseCouponCodeActivity.logResponse(activity, "(getUnusedCoupon)response: "+response.body?.string())
        } else {
            // The body is kept in responseData because okhttp allows it to be read only once.
            val responseData = response.body?.string()
            UseCouponCodeActivity.logResponse(activity, "(getUnusedCoupon)success response: "+responseData)
            class JsonType : TypeToken<UsableCouponResult>() {}
            val result = Gson().fromJson<UsableCouponResult>(responseData, JsonType().type)
            val message = if (CommonUtil.languageCode == "CN") {
                result.msg
            } else {
                if (result.msgEn.isNullOrEmpty()) result.msg else result.msgEn
            }
            when (result.code) {
                "0000" -> {
                    val data = result.data
                    // The count and id list are reset before the loop so that a repeated reply
                    // does not add to earlier values. A coupon counts only when isUsed and
                    // isLocked are both "0", so three items with one locked give a maxCouponCount
                    // of 2.
                    activity.maxCouponCount = 0
                    activity.couponIds.clear()
                    for (item in data) {
                        if (item.isUsed == "0" && item.isLocked == "0") {
                            activity.maxCouponCount++
                            activity.couponIds.add(item.couponId)
                        }
                    }
                    // Both fields are filled on this callback's thread before the view update is
                    // posted, so updateCouponView reads the final count.
                    activity.runOnUiThread {
                        updateCouponView(activity, result)
                    }
                }
                "0004" -> {
                    activity.logout(true)
                }
                "4004" -> {
                    activity.logout(true)
                }
                "9999" -> {
                    activity.showMessage(activity.getString(R.string.response_error))
                }
                else -> {
                    activity.showMessage(message)
                }
            }
        }
    }
}
