/*
 * Mirrors the digits typed for a second account into the activity's phoneNumber.
 */
package app.account.login

import com.dalverix.prec.ui.activity.RegisterSMSActivity
import com.wynsbin.vciv.VerificationCodeInputView

class SecondAccountInputListener(val activity: RegisterSMSActivity): VerificationCodeInputView.OnInputListener {
    override fun onComplete(code: String) {
        activity.phoneNumber = code
        activity.logMessage("onComplete secondAccount: "+activity.phoneNumber)
    }

    override fun onInput() {
        // Each input event drops one trailing character, for example "0912" to "091", before the
        // value is logged.
        if (activity.phoneNumber.isNotEmpty()) {
            activity.phoneNumber = activity.phoneNumber.substring(0, activity.phoneNumber.length - 1)
        }
        activity.logMessage("onInput secondAccount: "+activity.phoneNumber)
    }
}
