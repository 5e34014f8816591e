/*
 * Handles the reply to the phone verification request sent by OtpInputListener. A 2xx body is
 * parsed into ConsumerCheckPhoneVeriResult. A result of "Y" opens ConsumerRegisterActivity and
 * finishes the SMS screen. Other results show a message, cancel the resend timer and clear the OTP
 * view so the user can type again. clearOtpInput also re-enables resend and touches views, so it
 * is run through runOnUiThread.
 */
package app.account.login

import android.content.Intent
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dalverix.prec.R
import com.dalverix.prec.network.dataModule.ConsumerCheckPhoneVeriResult
import com.dalverix.prec.ui.activity.RegisterSMSActivity
import com.dalverix.prec.ui.activity.consumer.ConsumerRegisterActivity
import com.wynsbin.vciv.VerificationCodeInputView
import app.config.model.CommonUtil
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class PhoneVeriCallback (val activity: RegisterSMSActivity): Callback {

    companion object {
        fun clearOtpInput(activity: RegisterSMSActivity) {
            RegisterSMSActivity.enableResend(activity)
            val otpCode = activity.findViewById<VerificationCodeInputView>(R.id.otp_code)
            otpCode.clearCode()
        }
    }

    override fun onFailure(call: Call, e: IOException) {
        // Handle request failure
        activity.hideLoading()
        activity.showMessage(activity.getString(R.string.network_error))
        RegisterSMSActivity.logResponse(activity, "(checkPhoneVeri)fail :"+e.message)
    }

    override fun onResponse(call: Call, response: Response) {
        // Handle response
        activity.hideLoading()
        if (!response.isSuccessful) {
            activity.showMessage(activity.getString(R.string.response_error))
            RegisterSMSActivity.logResponse(activity, "(checkPhoneVeri)response: "+response.body?.string())
        } else {
            // The body is read once into responseData because an okhttp body cannot be read a
            // second time for the parse.
            val responseData = response.body?.string()
            RegisterSMSActivity.logResponse(activity, "(checkPhoneVeri)success response: "+responseData)
            class JsonType : TypeToken<ConsumerCheckPhoneVeriResult>() {}
            val result = Gson().fromJson<ConsumerCheckPhoneVeriResult>(responseData, JsonType().type)
            val message = if (CommonUtil.languageCode == "CN") {
                result.msg
            } else {
                if (result.msgEn.isNullOrEmpty()) result.msg else result.msgEn
            }
            // The outcome is keyed on the result field, not on a code field as in the account
            // check; a result of "9999" gets the generic error text instead of the server message.
            when (result.result) {
                "Y" -> {
                    val resultIntent = Intent(activity, ConsumerRegisterActivity::class.java)
                    activity.startActivity(resultIntent)
                    activity.finish()
                }
                "9999" -> {
                    activity.showMessage(activity.getString(R.string.response_error))
                }
                else -> {
                    activity.showMessage(message)
                    // The timer is cancelled first so it cannot redraw the countdown after resend
                    // is re-enabled. The input reset is then posted to the UI thread because it
                    // changes views from a network callback.
                    RegisterSMSActivity.cancelTimer(activity)
                    activity.runOnUiThread {
                        clearOtpInput(activity)
                    }
                }
            }
        }
    }
}
