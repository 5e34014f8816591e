/*
 * Collects the OTP typed into the verification code view and, once every digit is in, posts the
 * account and code as JSON with PhoneVeriCallback handling the reply.
 */
package app.account.login

import com.google.gson.Gson
import com.dalverix.prec.R
import com.dalverix.prec.network.dataModule.ConsumerCheckPhoneVeriData
import com.dalverix.prec.ui.activity.RegisterSMSActivity
import com.wynsbin.vciv.VerificationCodeInputView
import app.api.ApiRequests

class OtpInputListener(val activity: RegisterSMSActivity): VerificationCodeInputView.OnInputListener {
    override fun onComplete(code: String) {
        activity.pendingCode = code
        // Only asterisks are logged, one per digit, so the code itself never reaches the log.
        activity.logMessage("onComplete otpCode: "+"*".repeat(activity.pendingCode.length))

        val phoneVeriData = ConsumerCheckPhoneVeriData(
                activity.account,
                activity.pendingCode)
        val jsonObject = Gson().toJson(phoneVeriData)
        activity.showLoading(activity, activity.getString(R.string.loading))
        ApiRequests.shared.postFixedIdBody(
                jsonObject,
                PhoneVeriCallback(activity)
        )

    }

    override fun onInput() {
        // Each input event trims one trailing character from pendingCode when it has any, so
        // "1234" becomes "123".
        if (activity.pendingCode.isNotEmpty()) {
            activity.pendingCode = activity.pendingCode.substring(0, activity.pendingCode.length - 1)
        }
        activity.logMessage("onInput otpCode: "+"*".repeat(activity.pendingCode.length))
    }
}
