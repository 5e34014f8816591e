/*
 * Handles the reply to the account check made during SMS registration and decides whether the
 * activity goes on to request an SMS code or shows a message. Both callbacks first hide the
 * loading indicator. Failures and non-2xx replies show a generic string resource, while a 2xx body
 * is parsed with Gson into ConsumerCheckAccountResult and routed by its code field.
 */
package app.account.login

import app.config.model.CommonUtil
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dalverix.prec.R
import com.dalverix.prec.network.dataModule.ConsumerCheckAccountResult
import com.dalverix.prec.ui.activity.RegisterSMSActivity
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class CheckAccountCallback2 (val activity: RegisterSMSActivity): Callback {

    override fun onFailure(call: Call, e: IOException) {
        // Handle request failure
        activity.hideLoading()
        activity.showMessage(activity.getString(R.string.network_error))
        RegisterSMSActivity.logResponse(activity, "(checkAccount)fail :"+e.message)
    }

    override fun onResponse(call: Call, response: Response) {
        // Handle response
        activity.hideLoading()
        if (!response.isSuccessful) {
            activity.showMessage(activity.getString(R.string.response_error))
            RegisterSMSActivity.logResponse(activity, "(checkAccount)response: "+response.body?.string())
        } else {
            // The okhttp body can be read only once, so it is kept in responseData and reused for
            // both the log line and the parse.
            val responseData = response.body?.string()
            RegisterSMSActivity.logResponse(activity, "(checkAccount)success response: "+responseData)
            class JsonType : TypeToken<ConsumerCheckAccountResult>() {}
            val result = Gson().fromJson<ConsumerCheckAccountResult>(responseData, JsonType().type)
            // With languageCode "CN" msg is used; otherwise msgEn is preferred, falling back to
            // msg when msgEn is null or empty.
            val message = if (CommonUtil.languageCode == "CN") {
                result.msg
            } else {
                if (result.msgEn.isNullOrEmpty()) result.msg else result.msgEn
            }
            when (result.code) {
                "3000" -> {
                    activity.requestSmsCode()
                }
                "3001" -> {
                    // For code 3001, an nStatus of "0" stops here with the server message, and any
                    // other nStatus goes on to the SMS code request just as 3000 does.
                    if (result.nStatus == "0") {
                        activity.showMessage(message)
                    } else {
                        activity.requestSmsCode()
                    }
                }
                "3014" -> {
                    activity.showMessage(message)
                }
                "9999" -> {
                    activity.showMessage(activity.getString(R.string.response_error))
                }
                else -> {
                    activity.showMessage(message)
                }
            }
        }
    }
}
