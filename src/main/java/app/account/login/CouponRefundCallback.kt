/*
 * Handles the server reply to a coupon refund from the QR code screen, and every outcome ends by
 * reloading the screen. A network failure logs, records the exception and relaunches the activity
 * with its own intent at once. A non-success HTTP status calls restart. A success body is parsed
 * into NetworkResult and shown in a message dialog whose button handler dismisses it, finishes the
 * activity and starts it again with the same intent.
 */
package app.account.login

import app.config.model.CommonUtil
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.google.gson.Gson
import com.dalverix.prec.R
import com.dalverix.prec.network.dataModule.NetworkResult
import com.dalverix.prec.ui.activity.QRCodeActivity
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class CouponRefundCallback(private val activity: QRCodeActivity) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        activity.hideLoading()
        activity.showMessage(activity.getString(R.string.network_error))
        activity.logMessage("(couponRefund)fail :" + e.message)
        activity.logException(e, "退券 fail")
        activity.finish()
        activity.startActivity(activity.intent)
    }

    override fun onResponse(call: Call, response: Response) {
        activity.hideLoading()
        // The body is read once into a local so the same text can be both logged and attached to
        // the exception.
        if (!response.isSuccessful) {
            val body = response.body?.string()
            activity.showMessage(activity.getString(R.string.response_error))
            activity.logMessage("(couponRefund)response: " + body)
            // The exception is created here only to carry the response body into logException;
            // nothing throws it.
            activity.logException(Exception("退券"), "response: " + body)
            activity.restart()
        } else {
            val body = response.body?.string()
            activity.logMessage("(couponRefund)success response: " + body)

            // 使用Gson
            val gson = Gson()
            val type = NetworkResultTypeToken().type
            val barcodeResponse: NetworkResult = gson.fromJson(body, type)
            val msgEn = barcodeResponse.msgEn
            // Same language rule as the other callbacks: "CN" gets msg, other codes get msgEn
            // unless it is null or empty.
            val msg = when (CommonUtil.getLanguageCode()) {
                "CN" -> barcodeResponse.msg
                else -> {
                    if (msgEn.isNullOrEmpty()) {
                        barcodeResponse.msg
                    } else {
                        barcodeResponse.msgEn
                    }
                }
            }
            // 3700, 3701, 3203 and unknown codes show the server message; 9999 shows the local
            // response error text instead. Each case has its own handler, but the handlers behave
            // the same.
            when (barcodeResponse.code) {
                "3700" -> activity.showMessageDialog(msg) { dialog, which -> restartActivityFromDialogA(activity, dialog, which) }
                "3701" -> activity.showMessageDialog(msg) { dialog, which -> restartActivityFromDialogB(activity, dialog, which) }
                "3203" -> activity.showMessageDialog(msg) { dialog, which -> restartActivityFromDialogC(activity, dialog, which) }
                "9999" -> activity.showMessageDialog(activity.getString(R.string.response_error)) { dialog, which -> restartActivityFromDialogD(activity, dialog, which) }
                else -> activity.showMessageDialog(msg) { dialog, which -> restartActivityFromDialogE(activity, dialog, which) }
            }
        }
    }

    /**
     * The five handlers have identical bodies: dismiss the dialog, finish the activity, then start
     * it again with activity.intent, so the screen reopens with the extras it was first given.
     */
    companion object {
        private fun restartActivityFromDialogA(activity: QRCodeActivity, dialog: MaterialDialog, @Suppress("UNUSED_PARAMETER") which: DialogAction) {
            dialog.dismiss()
            activity.finish()
            activity.startActivity(activity.intent)
        }

        private fun restartActivityFromDialogB(activity: QRCodeActivity, dialog: MaterialDialog, @Suppress("UNUSED_PARAMETER") which: DialogAction) {
            dialog.dismiss()
            activity.finish()
            activity.startActivity(activity.intent)
        }

        private fun restartActivityFromDialogC(activity: QRCodeActivity, dialog: MaterialDialog, @Suppress("UNUSED_PARAMETER") which: DialogAction) {
            dialog.dismiss()
            activity.finish()
            activity.startActivity(activity.intent)
        }

        private fun restartActivityFromDialogD(activity: QRCodeActivity, dialog: MaterialDialog, @Suppress("UNUSED_PARAMETER") which: DialogAction) {
            dialog.dismiss()
            activity.finish()
            activity.startActivity(activity.intent)
        }

        private fun restartActivityFromDialogE(activity: QRCodeActivity, dialog: MaterialDialog, @Suppress("UNUSED_PARAMETER") which: DialogAction) {
            dialog.dismiss()
            activity.finish()
            activity.startActivity(activity.intent)
        }
    }
}
