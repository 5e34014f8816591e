/*
 * OkHttp callback for the account update sent from Register5CouponActivity. Every outcome first
 * hides the loading indicator. A network failure or a non-2xx response shows a generic error and
 * logs the cause. A successful body is parsed into ConsumerUpdateResult and a localized message is
 * chosen. The result code then leads to a logout, a confirmation dialog that continues
 * registration, a plain message or a retry dialog. The work for "0300" runs only after the user
 * presses the dialog's button.
 */
package app.consumer.coupon

import android.view.View
import app.config.AppConfig
import app.config.model.CommonUtil
import com.afollestad.materialdialogs.MaterialDialog
import com.dalverix.prec.R
import com.dalverix.prec.network.dataModule.ConsumerUpdateResult
import com.dalverix.prec.ui.activity.consumer.Register5CouponActivity
import com.google.gson.reflect.TypeToken
import com.google.gson.Gson
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class UpdateAccountCallback(private val activity: Register5CouponActivity) : Callback {
    // Type holder used to parse the response body into ConsumerUpdateResult
    class UpdateAccountResultType : TypeToken<ConsumerUpdateResult>()

    override fun onFailure(call: Call, ioException: IOException) {
        activity.hideLoading()
        var message = activity.getString(R.string.network_error)
        activity.showMessage(message)
        Register5CouponActivity.logMessage(activity, "(updateAccountInfo)fail :" + ioException.message)
    }

    override fun onResponse(call: Call, response: Response) {
        activity.hideLoading()
        var message: String
        if (!response.isSuccessful) {
            message = activity.getString(R.string.response_error)
            activity.showMessage(message)
            Register5CouponActivity.logMessage(activity, "(updateAccountInfo)response: " + response.body?.string())
        } else {
            val resp = response.body?.string()
            Register5CouponActivity.logMessage(activity, "(updateAccountInfo)success response: $resp")
            val result = Gson().fromJson(resp, UpdateAccountResultType().type) as ConsumerUpdateResult
            // For "CN" the message is msg; for other languages it is msgEn, or msg when msgEn is
            // null or empty.
            message = if (CommonUtil.languageCode == "CN") result.msg else {
                if (result.msgEn.isNullOrEmpty()) result.msg else result.msgEn
            }
            // Codes "0301", "0303", "3007", "3011", "3012" and "3013" all open the same
            // system-busy dialog, and its retry button only dismisses the dialog.
            when (result.code) {
                "0004", "4004" -> activity.logout(true)
                "0300" -> activity.showMessageDialog(message, MaterialDialog.SingleButtonCallback { dialog, _ ->
                    dialog.dismiss()
                    // Set before the branch below, so the logged-in flag holds whether the next
                    // step or the retry step opens.
                    AppConfig.loggedIn = true
                    // Missing fields become empty strings, so a null forceFillAllData takes the
                    // retry branch.
                    val dataComplete: String = result.result.dataComplete ?: ""
                    val pwState: String = result.result.forceChgPwd ?: ""
                    val forceFillAllData: String = result.result.forceFillAllData ?: ""
                    // Only the value "0" saves the three flags to preferences and advances; any
                    // other value, empty included, reopens the retry step and saves nothing.
                    if (forceFillAllData.equals("0")) {
                        activity.savePrefString("dataComplete", dataComplete)
                        activity.savePrefString("pwState", pwState)
                        activity.savePrefString("forceFillAllData", forceFillAllData)
                        Register5CouponActivity.openNextStep(activity)
                    } else {
                        Register5CouponActivity.openRetryStep(activity)
                    }
                    // The saved password comes from the request data the activity holds, not from
                    // the response. It is saved after the navigation call in both branches and
                    // skipped when newPwd is null.
                    val newPassword = activity.consumerUpdateInfoData.consumer.newPwd
                    if (newPassword != null) activity.saveUserPassword(newPassword!!)
                })
                "0500" -> activity.showMessage(message)
                "0301" -> activity.showCustomDialog(activity, R.layout.dialog_system_busy, activity.getString(R.string.btn_retry),
                        message, View.OnClickListener { activity.dismissDialogHelper() })
                "0303" -> activity.showCustomDialog(activity, R.layout.dialog_system_busy, activity.getString(R.string.btn_retry),
                        message, View.OnClickListener { activity.dismissDialogHelper() })
                "3007" -> activity.showCustomDialog(activity, R.layout.dialog_system_busy, activity.getString(R.string.btn_retry),
                        message, View.OnClickListener { activity.dismissDialogHelper() })
                "3011" -> activity.showCustomDialog(activity, R.layout.dialog_system_busy, activity.getString(R.string.btn_retry),
                        message, View.OnClickListener { activity.dismissDialogHelper() })
                "3012" -> activity.showCustomDialog(activity, R.layout.dialog_system_busy, activity.getString(R.string.btn_retry),
                        message, View.OnClickListener { activity.dismissDialogHelper() })
                "3013" -> activity.showCustomDialog(activity, R.layout.dialog_system_busy, activity.getString(R.string.btn_retry),
                        message, View.OnClickListener { activity.dismissDialogHelper() })
                "9999" -> {
                    // Code "9999" shows the local response error string in place of the server's
                    // message.
                    message = activity.getString(R.string.response_error)
                    activity.showMessage(message)
                }
                else -> activity.showMessage(message)
            }
        }
    }
}
