/*
 * Handles the server reply to an account check from the login screen. Failures and non-success
 * HTTP statuses only hide the loading indicator, show an error and log it. A success body is
 * parsed with Gson into ConsumerCheckAccountResult and a display message is chosen by language.
 * The result code then decides between showing that message and saving the entered account and
 * password to preferences before moving to SMS registration as a new account.
 */
package app.account.login

import android.content.Intent
import app.config.model.CommonUtil
import com.google.gson.Gson
import com.dalverix.prec.R
import com.dalverix.prec.network.dataModule.ConsumerCheckAccountResult
import com.dalverix.prec.ui.activity.MainActivity
import com.dalverix.prec.ui.activity.RegisterSMSActivity
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * account and password are the values the user entered; they are saved only when the flow moves on
 * to SMS registration.
 */
class CheckAccountCallback(private val activity: MainActivity, private val account: String, private val password: String) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        activity.hideLoading()
        activity.showMessage(activity.getString(R.string.network_error))
        activity.logMessage("(checkAccount)fail :" + e.message)
    }

    override fun onResponse(call: Call, response: Response) {
        activity.hideLoading()
        if (!response.isSuccessful) {
            activity.showMessage(activity.getString(R.string.response_error))
            activity.logMessage("(checkAccount)response: " + response.body?.string())
        } else {
            val body = response.body?.string()
            activity.logMessage("(checkAccount)success response: " + body)

            // 使用Gson
            val gson = Gson()
            val type = CheckAccountTypeToken().type
            val checkAccountResponse: ConsumerCheckAccountResult = gson.fromJson(body, type)
            val msgEn = checkAccountResponse.msgEn
            // A "CN" language code always uses msg; any other code prefers msgEn and falls back to
            // msg when msgEn is null or empty.
            val msg = when (CommonUtil.getLanguageCode()) {
                "CN" -> checkAccountResponse.msg
                else -> {
                    if (msgEn.isNullOrEmpty()) {
                        checkAccountResponse.msg
                    } else {
                        checkAccountResponse.msgEn
                    }
                }
            }
            // 3000, and 3001 with an nStatus other than "0", both open RegisterSMSActivity with
            // newAccount true. 3001 with nStatus "0", 3014 and unknown codes show the server
            // message, and 9999 shows the local response error text.
            when (checkAccountResponse.code) {
                "3000" -> {
                    val intent = Intent(activity, RegisterSMSActivity::class.java)
                    intent.putExtra("newAccount", true)
                    intent.putExtra("userAccount", account)
                    activity.savePrefString("userAccount", account)
                    activity.savePrefString("userPwd", password)
                    activity.startActivityAndFinish(intent)
                }
                "9999" -> {
                    activity.showMessage(activity.getString(R.string.response_error))
                }
                "3001" -> {
                    if (checkAccountResponse.nStatus == "0") {
                        activity.showMessage(msg)
                    } else {
                        val intent = Intent(activity, RegisterSMSActivity::class.java)
                        intent.putExtra("newAccount", true)
                        intent.putExtra("userAccount", account)
                        activity.savePrefString("userAccount", account)
                        activity.savePrefString("userPwd", password)
                        activity.startActivityAndFinish(intent)
                    }
                }
                "3014" -> activity.showMessage(msg)
                else -> activity.showMessage(msg)
            }
        }
    }

}
