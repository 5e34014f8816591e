/*
 * Handles the OkHttp reply to the storeUsePaperCoupon request sent from QRCodeActivity. Failures
 * and non-2xx statuses show an error, log, and call relaunch(false) on the activity at once. A 2xx
 * body first clears activity.paperCoupon and is then parsed into StoreUsePaperCouponResult. Its
 * code picks a reaction: 1000 toasts the server message, the listed error codes open a red dialog,
 * and 9999 and unknown codes open a plain dialog. Each 2xx reaction ends in
 * QRCodeActivity.relaunchFromDialog, with true after 1000 and the listed codes and false after
 * 9999 or unknown codes.
 */
package app.account.login

import android.widget.Toast
import androidx.core.content.ContextCompat
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.dalverix.prec.R
import com.dalverix.prec.network.dataModule.StoreUsePaperCouponResult
import com.dalverix.prec.ui.activity.QRCodeActivity
import com.google.gson.Gson
import app.config.model.CommonUtil
import java.io.IOException
import java.util.ArrayList
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class PaperCouponCallback(private val activity: QRCodeActivity) : Callback {

    /**
     * No response arrived, so relaunch(false) runs right away rather than after a dialog.
     */
    override fun onFailure(call: Call, e: IOException) {
        activity.hideLoading()
        val error = activity.getString(R.string.network_error)
        activity.showMessage(error)
        QRCodeActivity.logMessage(activity, "(storeUsePaperCoupon)fail :${e.message}")
        activity.logException(e, "反掃紙本 fail")
        activity.relaunch(false)
    }

    override fun onResponse(call: Call, response: Response) {
        activity.hideLoading()
        if (!response.isSuccessful) {
            // Read once, only for the log.
            val responseStr = response.body?.string()
            val error = activity.getString(R.string.response_error)
            activity.showMessage(error)
            QRCodeActivity.logMessage(activity, "(storeUsePaperCoupon)response: $responseStr")
            activity.logException(Exception("反掃紙本"), "response: $responseStr")
            activity.relaunch(false)

        } else {
            val responseStr = response.body?.string()
            QRCodeActivity.logMessage(activity, "(storeUsePaperCoupon)success response: $responseStr")
            // The collected paper coupons are replaced with an empty list on every 2xx reply,
            // before the code is known, so each outcome below starts with it empty.
            activity.paperCoupon = ArrayList()

            val gson = Gson()
            val storePaperCouponResult = gson.fromJson<StoreUsePaperCouponResult>(responseStr, PaperCouponResultType().type)
            // Same language rule as the login callback: msg for CN, otherwise msgEn unless it is
            // null or empty.
            val msg =
                if (CommonUtil.getLanguageCode() == "CN") storePaperCouponResult.msg
                else if (storePaperCouponResult.msgEn.isNullOrEmpty()) storePaperCouponResult.msg
                else storePaperCouponResult.msgEn

            // Resolved once per reply and shared by all the red dialogs; it goes unused for 1000,
            // 9999 and unknown codes.
            val errColor = ContextCompat.getColor(activity, R.color.fullRed)

            // Codes 1001, 3201, 3203 to 3207 and 3209 differ only in the handler they pass, and
            // each of those handlers dismisses the dialog and calls relaunchFromDialog(activity,
            // true). 3202 and 3208 are not listed, so they reach else.
            when (storePaperCouponResult.code) {
                "1000" -> {
                    // The toast and relaunch are posted to the main thread because this callback
                    // runs on OkHttp's worker thread.
                    activity.runOnUiThread {
                        toastAndRefresh(activity, msg)
                    }
                }
                "1001" -> {
                    activity.showColoredMessageDialog(msg, errColor, { dialog, action -> refreshOnDialogOk(activity, dialog, action) })
                }
                "3201" -> {
                    activity.showColoredMessageDialog(msg, errColor, { dialog, action -> refreshOnDialogOk(activity, dialog, action) })
                }
                "3203" -> {
                    activity.showColoredMessageDialog(msg, errColor, { dialog, action -> refreshOnDialogAck(activity, dialog, action) })
                }
                "3204" -> {
                    activity.showColoredMessageDialog(msg, errColor, { dialog, action -> refreshOnDialogCancel(activity, dialog, action) })
                }
                "3205" -> {
                    activity.showColoredMessageDialog(msg, errColor, { dialog, action -> refreshOnDialogRetry(activity, dialog, action) })
                }
                "3206" -> {
                    activity.showColoredMessageDialog(msg, errColor, { dialog, action -> refreshOnDialogSkip(activity, dialog, action) })
                }
                "3207" -> {
                    activity.showColoredMessageDialog(msg, errColor, { dialog, action -> refreshOnDialogLater(activity, dialog, action) })
                }
                "3209" -> {
                    activity.showColoredMessageDialog(msg, errColor, { dialog, action -> refreshOnDialogConfirm(activity, dialog, action) })
                }
                "9999" -> {
                    val unexpectedAlert = activity.getString(R.string.response_error)
                    // 9999 shows the app's generic error instead of the server text and relaunches
                    // with false.
                    activity.showMessageDialog(unexpectedAlert, { dialog, action -> closeOnDialogDismiss(activity, dialog, action) })
                }
                else -> {
                    // Any unlisted code, such as 3202 or 3208, shows the server message in an
                    // uncolored dialog and relaunches with false once it is closed.
                    activity.showMessageDialog(msg, { dialog, action -> closeOnDialogNeutral(activity, dialog, action) })
                }
            }
        }
    }

    companion object {
        /**
         * The message is shown as a toast rather than a dialog, so the relaunch with true follows
         * immediately, without waiting for the user.
         */
        private fun toastAndRefresh(activity: QRCodeActivity, serverMsg: String) {
            Toast.makeText(
                activity,
                serverMsg,
                Toast.LENGTH_LONG
            ).show()
            QRCodeActivity.relaunchFromDialog(activity, true)
        }

        /**
         * Dialog handlers receive the dialog and the pressed action; action is never read, so any
         * button dismisses the dialog and relaunches with true.
         */
        private fun refreshOnDialogOk(
            activity: QRCodeActivity,
            dialog: MaterialDialog,
            action: DialogAction
        ) {
            dialog.dismiss()
            QRCodeActivity.relaunchFromDialog(activity, true)
        }

        /**
         * Same body as refreshOnDialogOk, like every refresh handler below; only the code that
         * selects it differs.
         */
        private fun refreshOnDialogAck(
            activity: QRCodeActivity,
            dialog: MaterialDialog,
            action: DialogAction
        ) {
            dialog.dismiss()
            QRCodeActivity.relaunchFromDialog(activity, true)
        }

        private fun refreshOnDialogCancel(
            activity: QRCodeActivity,
            dialog: MaterialDialog,
            action: DialogAction
        ) {
            dialog.dismiss()
            QRCodeActivity.relaunchFromDialog(activity, true)
        }

        private fun refreshOnDialogRetry(
            activity: QRCodeActivity,
            dialog: MaterialDialog,
            action: DialogAction
        ) {
            dialog.dismiss()
            QRCodeActivity.relaunchFromDialog(activity, true)
        }

        private fun refreshOnDialogSkip(
            activity: QRCodeActivity,
            dialog: MaterialDialog,
            action: DialogAction
        ) {
            dialog.dismiss()
            QRCodeActivity.relaunchFromDialog(activity, true)
        }

        private fun refreshOnDialogLater(
            activity: QRCodeActivity,
            dialog: MaterialDialog,
            action: DialogAction
        ) {
            dialog.dismiss()
            QRCodeActivity.relaunchFromDialog(activity, true)
        }

        private fun refreshOnDialogConfirm(
            activity: QRCodeActivity,
            dialog: MaterialDialog,
            action: DialogAction
        ) {
            dialog.dismiss()
            QRCodeActivity.relaunchFromDialog(activity, true)
        }

        /**
         * Dismisses the dialog and relaunches with false, unlike the refresh handlers.
         */
        private fun closeOnDialogNeutral(
            activity: QRCodeActivity,
            dialog: MaterialDialog,
            action: DialogAction
        ) {
            dialog.dismiss()
            QRCodeActivity.relaunchFromDialog(activity, false)
        }

        /**
         * Same steps as closeOnDialogNeutral; selected for 9999.
         */
        private fun closeOnDialogDismiss(
            activity: QRCodeActivity,
            dialog: MaterialDialog,
            action: DialogAction
        ) {
            dialog.dismiss()
            QRCodeActivity.relaunchFromDialog(activity, false)
        }
    }
}
