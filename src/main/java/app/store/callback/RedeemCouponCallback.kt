/*
 * Turns the server reply to a store coupon redemption request into feedback on the
 * StoreRedeemCouponActivity it was built with. Both callbacks call hideLoading first. Transport
 * failures and non-2xx replies show a generic error string, log, and call openQrCodeScreen. A 2xx
 * body is parsed by Gson into NetworkResult, its message is chosen by language, and the reply code
 * picks a long toast, a plain message or a dialog. The two companion helpers end the toast and
 * dialog paths with openQrCodeScreen, so every branch except codes 3204 and 3205 returns to the QR
 * code screen, the dialog branches only once the dialog callback runs.
 */
package app.store.callback

import android.widget.Toast
import app.config.model.CommonUtil
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.dalverix.prec.R
import com.dalverix.prec.network.dataModule.NetworkResult
import com.dalverix.prec.ui.activity.store.StoreRedeemCouponActivity
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class RedeemCouponCallback(
    private val activity: StoreRedeemCouponActivity
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        activity.hideLoading()
        val msg = activity.getString(R.string.network_error)
        activity.showMessage(msg)
        activity.logDebug("(storeUseCoupon)fail :" + e.message)
        activity.logException(e, "反掃 fail")
        activity.openQrCodeScreen()
    }

    override fun onResponse(call: Call, response: Response) {
        activity.hideLoading()
        if (!response.isSuccessful) {
            // The body is read once into a local because an OkHttp response body can be consumed
            // only one time, and both log calls need it.
            val body = response.body?.string()
            val msg = activity.getString(R.string.response_error)
            activity.showMessage(msg)
            activity.logDebug("(storeUseCoupon)response: $body")
            activity.logException(Exception("反掃"), "response: $body")
            activity.openQrCodeScreen()
            return
        }

        val body = response.body?.string()
        activity.logDebug("(storeUseCoupon)success response: $body")
        val res = Gson().fromJson<NetworkResult>(body, NetworkResultType().type)

        // Outside CN, a missing or empty msgEn falls back to msg; e.g. languageCode "EN" with
        // msgEn "" yields msg.
        val message = if (CommonUtil.languageCode == "CN") res.msg
        else res.msgEn?.takeIf { it.isNotEmpty() } ?: res.msg

        when (res.code) {
            "1000" -> {
                // This branch builds a Toast directly, so it is posted to the UI thread rather
                // than run on the thread that delivered the response.
                activity.runOnUiThread {
                    showMessageAndRefresh(activity, message)
                }
            }
            "1001" -> {
                activity.showMessageDialog(
                    message
                ) { dialog, which -> dismissAndRefresh(activity, dialog, which) }
            }
            "3201" -> {
                activity.showMessageDialog(
                    message
                ) { dialog, which -> dismissAndRefresh(activity, dialog, which) }
            }
            "3203" -> {
                activity.showMessageDialog(
                    message
                ) { dialog, which -> dismissAndRefresh(activity, dialog, which) }
            }
            "3204" -> {
                // Codes 3204 and 3205 only show the message and leave the current screen as it is.
                activity.showMessage(message)
            }
            "3205" -> {
                activity.showMessage(message)
            }
            "9999" -> {
                // Code 9999 ignores the server text and shows the local response_error string
                // instead.
                val msg = activity.getString(R.string.response_error)
                activity.showMessageDialog(
                    msg
                ) { dialog, which -> dismissAndRefresh(activity, dialog, which) }
            }
            else -> {
                activity.showMessageDialog(
                    message
                ) { dialog, which -> dismissAndRefresh(activity, dialog, which) }
            }
        }
    }

    companion object {
        private fun showMessageAndRefresh(
            activity: StoreRedeemCouponActivity,
            serverMsg: String?
        ) {
            Toast.makeText(activity, serverMsg, Toast.LENGTH_LONG).show()
            activity.openQrCodeScreen()
        }

        private fun dismissAndRefresh(
            activity: StoreRedeemCouponActivity,
            dialog: MaterialDialog,
            which: DialogAction?
        ) {
            dialog.dismiss()
            activity.openQrCodeScreen()
        }
    }

    private class NetworkResultType : TypeToken<NetworkResult>() {}
}
