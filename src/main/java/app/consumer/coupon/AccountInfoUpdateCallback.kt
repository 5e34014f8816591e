/*
 * Handles the server's reply to an account information update and turns each outcome into feedback
 * on the owning AccountInfoActivity. A network failure or a non-2xx status shows a fixed error
 * text. A parsed reply is routed by its code: success refreshes the screen and the stored
 * password, session codes log out, and six codes show a one-button dialog that the companion
 * handlers only dismiss. The text shown comes from the reply's Chinese or English message, chosen
 * by CommonUtil.getLanguageCode. Both callbacks call hideLoading first, so the progress indicator
 * is cleared on every outcome.
 */
package app.consumer.coupon

import android.view.View
import app.config.AppConfig
import app.config.model.CommonUtil
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dalverix.prec.R
import com.dalverix.prec.network.dataModule.ConsumerUpdateResult
import com.dalverix.prec.ui.activity.consumer.AccountInfoActivity
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class AccountInfoUpdateCallback(
    private val activity: AccountInfoActivity
) : Callback {

    /**
     * Subclassing TypeToken keeps the generic type ConsumerUpdateResult readable at runtime, so
     * Gson knows what to build.
     */
    private class ConsumerUpdateResultTypeToken : TypeToken<ConsumerUpdateResult>()

    override fun onFailure(call: Call, e: IOException) {
        activity.hideLoading()
        activity.showMessage(activity.getString(R.string.network_error))
        AccountInfoActivity.logMessage(activity, "(updateAccountInfo)fail :${e.message}")
    }

    override fun onResponse(call: Call, response: Response) {
        // Cleared before branching so that neither the error path nor the success path leaves a
        // spinner showing.
        activity.hideLoading()
        if (!response.isSuccessful) {
            activity.showMessage(activity.getString(R.string.response_error))
            // The error body is read only for the log; the user sees the fixed response_error
            // text, never the server's text.
            AccountInfoActivity.logMessage(activity, "(updateAccountInfo)response: ${response.body?.string()}")
        } else {
            // The body is read once into a string, because an OkHttp body can be consumed only
            // once; the same text feeds both the log and Gson.
            val strResponse = response.body?.string()
            AccountInfoActivity.logMessage(activity, "(updateAccountInfo)success response: $strResponse")
            val consumerUpdateResult: ConsumerUpdateResult = Gson().fromJson(strResponse, ConsumerUpdateResultTypeToken().type)
            // For "CN" the Chinese msg is used; any other language uses msgEn, falling back to msg
            // when msgEn is null or empty. For example, language "EN" with msgEn "" shows msg.
            val msg = if (CommonUtil.getLanguageCode() == "CN") consumerUpdateResult.msg else if (consumerUpdateResult.msgEn.isNullOrEmpty()) consumerUpdateResult.msg else consumerUpdateResult.msgEn
            // Codes not matched below fall to the else branch, which shows the chosen server
            // message unchanged.
            when (consumerUpdateResult.code) {
                "0300" -> {
                    // Code "0300" is the only success path: the message appears as a short
                    // snackbar on the activity's content root, then the form is reset and consumer
                    // info is fetched again.
                    Snackbar.make(activity.findViewById<View>(android.R.id.content), msg, Snackbar.LENGTH_SHORT).show()
                    activity.resetOnUiThread()
                    activity.fetchConsumerInfo()
                    // The privacy flag is set only on success, so a failed update leaves it
                    // unchanged.
                    AppConfig.privacyAccepted = true

                    // The saved password changes only when the submitted update carried a new one;
                    // a null newPwd leaves it as it was.
                    activity.consumerUpdateInfoData.consumer.newPwd?.let {
                        activity.saveUserPassword(it)
                    }
                }

                "0004", "4004" -> activity.logout(true)

                "9999" -> activity.showMessage(activity.getString(R.string.response_error))

                "0301" -> activity.showCustomDialog(
                    activity,
                    R.layout.dialog_custom_1_icon_1_button,
                    activity.getString(R.string.member_information),
                    msg
                ) { onPrimaryClick(activity, it) }

                "0303" -> activity.showCustomDialog(
                    activity,
                    R.layout.dialog_custom_1_icon_1_button,
                    activity.getString(R.string.member_information),
                    msg
                ) { onSecondaryClick(activity, it) }

                "3007" -> activity.showCustomDialog(
                    activity,
                    R.layout.dialog_custom_1_icon_1_button,
                    activity.getString(R.string.member_information),
                    msg
                ) { onTertiaryClick(activity, it) }

                "3011" -> activity.showCustomDialog(
                    activity,
                    R.layout.dialog_custom_1_icon_1_button,
                    activity.getString(R.string.member_information),
                    msg
                ) { onQuaternaryClick(activity, it) }

                "3012" -> activity.showCustomDialog(
                    activity,
                    R.layout.dialog_custom_1_icon_1_button,
                    activity.getString(R.string.member_information),
                    msg
                ) { onQuinaryClick(activity, it) }

                "3013" -> activity.showCustomDialog(
                    activity,
                    R.layout.dialog_custom_1_icon_1_button,
                    activity.getString(R.string.member_information),
                    msg
                ) { onSenaryClick(activity, it) }

                else -> activity.showMessage(msg)
            }
        }
    }

    /**
     * Each handler only calls dismissDialogHelper and ignores the clicked view, so all six dialog
     * codes behave the same once tapped.
     */
    companion object {
        private fun onPrimaryClick(activity: AccountInfoActivity, view: View) {
            activity.dismissDialogHelper()
        }

        private fun onSecondaryClick(activity: AccountInfoActivity, view: View) {
            activity.dismissDialogHelper()
        }

        private fun onTertiaryClick(activity: AccountInfoActivity, view: View) {
            activity.dismissDialogHelper()
        }

        private fun onQuaternaryClick(activity: AccountInfoActivity, view: View) {
            activity.dismissDialogHelper()
        }

        private fun onQuinaryClick(activity: AccountInfoActivity, view: View) {
            activity.dismissDialogHelper()
        }

        private fun onSenaryClick(activity: AccountInfoActivity, view: View) {
            activity.dismissDialogHelper()
        }
    }
}
