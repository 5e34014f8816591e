/*
 * Handles the reply to the account-info update sent from ConsumerRegisterActivity for the given
 * email. On code "0000", the email is saved to preferences under userEmail, RegisterEmailActivity
 * is started and the register screen finishes. Code "9999" shows the generic response error, and
 * any other code shows the server's message in the current language. Network failures and non-2xx
 * replies hide the loading view, show an error and log.
 */
package app.consumer.coupon

import android.content.Intent
import app.config.model.CommonUtil
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dalverix.prec.R
import com.dalverix.prec.network.dataModule.ConsumerAccountInfoResult
import com.dalverix.prec.ui.activity.RegisterEmailActivity
import com.dalverix.prec.ui.activity.consumer.ConsumerRegisterActivity
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class UpdateAccountInfoCallback(
    private val activity: ConsumerRegisterActivity, private val email: String
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        activity.hideLoading()
        val msg = activity.getString(R.string.network_error)
        activity.showMessage(msg)
        activity.logMessage("(updateAccountInfo)fail :" + e.message)
    }

    @Throws(IOException::class)
    override fun onResponse(call: Call, response: Response) {
        activity.hideLoading()
        if (!response.isSuccessful) {
            val msg = activity.getString(R.string.response_error)
            activity.showMessage(msg)
            activity.logMessage(
                "(updateAccountInfo)response: " + (if (response.body != null) response.body!!
                    .string() else null)
            )
        } else {
            val json = if (response.body != null) response.body!!
                .string() else null
            activity.logMessage("(updateAccountInfo)success response: $json")
            val result: ConsumerAccountInfoResult = Gson().fromJson(
                json, AccountInfoType().type
            )
            val message: String
            // A "CN" language code takes msg. Any other code takes msgEn when it is non-null and
            // non-empty, otherwise msg.
            message = if (CommonUtil.getLanguageCode() == "CN") {
                result.msg
            } else {
                val engMsg = result.msgEn
                if (engMsg != null && !engMsg.isEmpty()) result.msgEn else result.msg
            }
            val resultCode = result.code
            if ("0000" == resultCode) {
                // The stored email is the constructor argument, not a value taken from the reply.
                activity.savePrefString("userEmail", email)
                val intent = Intent(activity, RegisterEmailActivity::class.java)
                activity.startActivity(intent)
                // finish removes the register screen from the back stack, so Back does not return
                // to it.
                activity.finish()
            } else if ("9999" == resultCode) {
                val msg = activity.getString(R.string.response_error)
                activity.showMessage(msg)
            } else {
                activity.showMessage(message)
            }
        }
    }

    class AccountInfoType : TypeToken<ConsumerAccountInfoResult>()
}
