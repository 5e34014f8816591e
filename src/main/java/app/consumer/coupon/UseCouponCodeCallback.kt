/*
 * Receives the OkHttp response to the merge-ID request made from UseCouponCodeActivity. Failures
 * and non-2xx statuses hide loading, show a generic error and log. A successful body is parsed
 * into ConsumerCouponMergeResult, and a message is picked by language as in the coupon-use flow.
 * Code 3200 moves on to CouponCodeActivity. Codes 0004 and 4004 log the user out, and the
 * remaining codes show a message.
 */
package app.consumer.coupon

import android.content.Intent
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dalverix.prec.R
import com.dalverix.prec.network.dataModule.ConsumerCouponMergeResult
import com.dalverix.prec.ui.activity.consumer.CouponCodeActivity
import com.dalverix.prec.ui.activity.consumer.UseCouponCodeActivity
import app.config.model.CommonUtil
import okhttp3.Callback
import java.io.IOException

/**
 * jsonData is not read here; it is passed unchanged to CouponCodeActivity on success.
 */
class UseCouponCodeCallback (val activity: UseCouponCodeActivity,
                            private val jsonData: String
): Callback {
    override fun onFailure(call: okhttp3.Call, e: IOException) {
        activity.hideLoading()
        activity.showMessage(activity.getString(R.string.network_error))
        UseCouponCodeActivity.writeLog(activity, "(getQRCodeMergeId)fail :${e.message}")
    }

    override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
        activity.hideLoading()
        if (!response.isSuccessful) {
            activity.showMessage(activity.getString(R.string.response_error))
            // The body is read straight into the log string because it is not needed after this.
            UseCouponCodeActivity.writeLog(activity, "(getQRCodeMergeId)response: ${response.body?.string()}")
        } else {
            val rs = response.body?.string()
            UseCouponCodeActivity.writeLog(activity, "(getQRCodeMergeId)success response: $rs")
            val type = object : TypeToken<ConsumerCouponMergeResult>() {}.type
            val result = Gson().fromJson<ConsumerCouponMergeResult>(rs, type)
            val message = if (CommonUtil.getLanguageCode() == "CN")
                result.msg
            else {
                if (result.msgEn.isNullOrEmpty()) {
                    result.msg
                } else result.msgEn
            }
            when (result.code) {
                "3200" -> {
                    val intent = Intent(activity, CouponCodeActivity::class.java)
                    intent.putExtra("newCouponId", result.result.newCouponId)
                    // When validPeriod is null, the Elvis operator supplies 300 as the time extra.
                    intent.putExtra("time", result.result.validPeriod?:300)
                    intent.putExtra("jsonData", jsonData)
                    activity.startActivityAnimated(intent)
                }
                "0004", "4004" -> {
                    // Both codes take the same path, calling logout with true.
                    activity.logout(true)
                }
                "3201" -> {
                    activity.showMessageDialog(message) { dialog, _ ->
                        dialog.dismiss()
                    }
                }
                "9999" -> {
                    // As with the coupon-use flow, 9999 shows the generic response-error string
                    // instead of the server text.
                    activity.showMessage(activity.getString(R.string.response_error))
                }
                else -> activity.showMessage(message)
            }
        }
    }
}
