/*
 * Handles the OkHttp reply to the storeUseCoupon request sent from QRCodeActivity. Failures and
 * non-2xx replies show an error and log before the screen is restarted. A 2xx body is parsed into
 * NetworkResult, and its code decides the next step. Code 1000 toasts and restarts, while 1001,
 * 3201, 3203, 9999 and unknown codes show a dialog that restarts once closed. Codes 3204 and 3205
 * only show the message and keep the screen as it is. Restarting here means finishing
 * QRCodeActivity and starting it again with its own Intent.
 */
package app.account.login

import android.widget.Toast
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.dalverix.prec.R
import com.dalverix.prec.network.dataModule.NetworkResult
import com.dalverix.prec.ui.activity.QRCodeActivity
import com.google.gson.Gson
import app.config.model.CommonUtil
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class StoreCouponCallback(private val activity: QRCodeActivity) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        activity.hideLoading()
        val error = activity.getString(R.string.network_error)
        activity.showMessage(error)
        QRCodeActivity.logMessage(activity, "(storeUseCoupon)fail :${e.message}")
        activity.logException(e, "反掃 fail")
        // Calling finish and then startActivity(activity.intent) relaunches this screen with the
        // Intent it was first started with, extras included.
        activity.finish()
        activity.startActivity(activity.intent)
    }

    override fun onResponse(call: Call, response: Response) {
        activity.hideLoading()
        if (!response.isSuccessful) {
            val responseStr = response.body?.string()
            val error = activity.getString(R.string.response_error)
            activity.showMessage(error)
            QRCodeActivity.logMessage(activity, "(storeUseCoupon)response: $responseStr")
            activity.logException(Exception("反掃"), "response: $responseStr")
            // Non-2xx replies use the activity's restart() instead of the finish-and-start pair
            // used elsewhere in this callback.
            activity.restart()

        } else {
            val responseStr = response.body?.string()
            QRCodeActivity.logMessage(activity, "(storeUseCoupon)success response: $responseStr")

            val gson = Gson()
            // CouponResultType gives Gson the NetworkResult type; only code, msg and msgEn are
            // read from the result.
            val storeCouponResult = gson.fromJson<NetworkResult>(responseStr, CouponResultType().type)

            val msg =
                if (CommonUtil.getLanguageCode() == "CN") storeCouponResult.msg
                else if (storeCouponResult.msgEn.isNullOrEmpty()) storeCouponResult.msg
                else storeCouponResult.msgEn

            // Unlike the paper-coupon callback, these dialogs use the default color and
            // activity.paperCoupon is not touched.
            when (storeCouponResult.code) {
                "1000" -> {
                    activity.runOnUiThread {
                        toastAndRestart(activity, msg)
                    }
                }
                "1001" -> {
                    activity.showMessageDialog(msg, { dialog, action -> restartOnDialogOk(activity, dialog, action) })
                }
                "3201" -> {
                    activity.showMessageDialog(msg, { dialog, action -> restartOnDialogOk(activity, dialog, action) })
                }
                "3203" -> {
                    activity.showMessageDialog(msg, { dialog, action -> restartOnDialogClick(activity, dialog, action) })
                }
                "3204" -> {
                    // 3204 and 3205 show the message without a dialog or restart, so the current
                    // screen stays open.
                    activity.showMessage(msg)
                }
                "3205" -> {
                    activity.showMessage(msg)
                }
                "9999" -> {
                    val unexpectedAlert = activity.getString(R.string.response_error)
                    activity.showMessageDialog(unexpectedAlert, { dialog, action -> restartOnDialogDismiss(activity, dialog, action) })
                }
                else -> {
                    activity.showMessageDialog(msg, { dialog, action -> restartOnDialogAction(activity, dialog, action) })
                }
            }
        }
    }

    companion object {
        /**
         * Posted to the main thread by the 1000 branch; the toast is shown before the activity is
         * finished and started again.
         */
        private fun toastAndRestart(activity: QRCodeActivity, serverMsg: String) {
            Toast.makeText(
                activity,
                serverMsg,
                Toast.LENGTH_LONG
            ).show()
            activity.finish()
            activity.startActivity(activity.intent)
        }

        /**
         * All four dialog handlers below ignore action and behave the same way: they dismiss the
         * dialog, finish, and start again with the same Intent.
         */
        private fun restartOnDialogOk(
            activity: QRCodeActivity,
            dialog: MaterialDialog,
            action: DialogAction
        ) {
            dialog.dismiss()
            activity.finish()
            activity.startActivity(activity.intent)
        }

        private fun restartOnDialogClick(
            activity: QRCodeActivity,
            dialog: MaterialDialog,
            action: DialogAction
        ) {
            dialog.dismiss()
            activity.finish()
            activity.startActivity(activity.intent)
        }

        private fun restartOnDialogAction(
            activity: QRCodeActivity,
            dialog: MaterialDialog,
            action: DialogAction
        ) {
            dialog.dismiss()
            activity.finish()
            activity.startActivity(activity.intent)
        }

        private fun restartOnDialogDismiss(
            activity: QRCodeActivity,
            dialog: MaterialDialog,
            action: DialogAction
        ) {
            dialog.dismiss()
            activity.finish()
            activity.startActivity(activity.intent)
        }
    }
}
