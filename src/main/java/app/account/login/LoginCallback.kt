/*
 * Handles the server reply to a login request from the main screen. On code 0000 it stores the
 * bearer token, login state, account, login time and a JSON set of user ids seen on this device,
 * and applies the remember-me choice to the saved password. It then routes by userType: stores go
 * to StoreIncomeActivity, and consumers go either to Register5CouponActivity to complete their
 * data or to the home page. Other codes show a message, and 0008 shows a dialog that clears the
 * login fields and switches to the register tab.
 */
package app.account.login

import android.content.Intent
import android.widget.EditText
import app.config.model.CommonUtil
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.google.gson.Gson
import com.dalverix.prec.R
import com.dalverix.prec.network.dataModule.LoginResult
import com.dalverix.prec.ui.activity.MainActivity
import com.dalverix.prec.ui.activity.consumer.Register5CouponActivity
import com.dalverix.prec.ui.activity.store.StoreIncomeActivity
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * userType "S" selects the store branch on success; any other value takes the consumer branch.
 */
class LoginCallback(private val activity: MainActivity, private val account: String, private val password: String, private val userType: String) : Callback {

    /**
     * A network failure only resets the loading state and reports the error; the entered fields
     * stay as they were.
     */
    override fun onFailure(call: Call, e: IOException) {
        activity.hideLoading()
        activity.showMessage(activity.getString(R.string.network_error))
        activity.logMessage("(logIn)fail :" + e.message)
        activity.logException(e, "login fail")
    }

    override fun onResponse(call: Call, response: Response) {
        activity.hideLoading()
        if (!response.isSuccessful) {
            val body = response.body?.string()
            activity.showMessage(activity.getString(R.string.response_error))
            activity.logMessage("(logIn)response: " + body)
            activity.logException(Exception("login"), "response: " + body)
        } else {
            val body = response.body?.string()
            activity.logMessage("(logIn)success response: " + body)

            // 使用Gson
            val gson = Gson()
            val type = LoginResultTypeToken().type
            val loginResponse: LoginResult = gson.fromJson(body, type)
            val msgEn = loginResponse.msgEn
            // A "CN" language code always shows msg; otherwise msgEn is used unless it is null or
            // empty.
            val msg = when (CommonUtil.getLanguageCode()) {
                "CN" -> loginResponse.msg
                else -> {
                    if (msgEn.isNullOrEmpty()) {
                        loginResponse.msg
                    } else {
                        loginResponse.msgEn
                    }
                }
            }
            when (loginResponse.code) {
                "0000" -> {
                    // The token is saved as "Bearer <token>" under the authorization key.
                    activity.savePrefString("authorization", "Bearer " + loginResponse.token)
                    activity.savePrefString("loginState", "Y")
                    activity.savePrefString("userAccount", account)
                    // 登入成功的時間
                    val loginTime = System.currentTimeMillis()
                    activity.savePrefLong("loginTimeRecord", loginTime)
                    // 紀錄登入過的id，判斷是否是第一次登入
                    val loginRecordStr = activity.getPref("loginRecord", "")
                    val setLoginRecord: MutableSet<Int> =
                        gson.fromJson(loginRecordStr, LoginSetTypeToken().type)?:mutableSetOf<Int>()
                    val isFirstLogin = !setLoginRecord.contains(loginResponse.id)
                    activity.printLog("第一次登入: $isFirstLogin")
                    setLoginRecord.add(loginResponse.id)
                    val newLoginRecord = gson.toJson(setLoginRecord)
                    activity.savePrefString("loginRecord", newLoginRecord)
                    // The password is saved only when remember me is checked; otherwise an empty
                    // string overwrites any earlier saved password.
                    if (!activity.rememberMeChecked) {
                        activity.savePrefValue("rememberMe", "N")
                        activity.saveUserPassword("")
                    } else {
                        activity.savePrefValue("rememberMe", "Y")
                        activity.saveUserPassword(password)
                    }
                    // Both branches write userId and isStore, but each writes its own status key,
                    // storeStatus or consumerStatus.
                    if (userType == "S") {
                        activity.savePrefString("isStore", "Y")
                        activity.savePrefString("storeStatus", loginResponse.status ?: "")
                        activity.savePrefString("userId", loginResponse.id.toString())
                        val intent = Intent(activity, StoreIncomeActivity::class.java)
                        intent.putExtra("isFirstLogin", isFirstLogin)
                        activity.startActivity(intent)
                        activity.finish()
                    } else {
                        // Null flags from the server are saved as empty strings, so
                        // forceFillAllData is "1" only when the server sent exactly that.
                        val dataComplete = loginResponse.dataComplete ?: ""
                        val forceChgPwd = loginResponse.forceChgPwd ?: ""
                        val forceFillAllData = loginResponse.forceFillAllData ?: ""
                        activity.savePrefString("isStore", "N")
                        activity.savePrefString("consumerStatus", loginResponse.status ?: "")
                        activity.savePrefString("userId", loginResponse.id.toString())
                        activity.savePrefString("dataComplete", dataComplete)
                        activity.savePrefString("pwState", forceChgPwd)
                        activity.savePrefString("forceFillAllData", forceFillAllData)
                        if (forceFillAllData == "1") {
                            //是 (進入個人註冊資料填寫畫面)
                            val intent = Intent(activity, Register5CouponActivity::class.java)
                            activity.startActivity(intent)
                            activity.finish()
                        } else {
                            //否 (執行login邏輯)
                            activity.openHomePage()
                        }
                        // personalInfoCheck is written after navigation has been started, and is
                        // cleared to an empty string unless feedbackStatus is exactly "Y".
                        if (loginResponse.feedbackStatus == "Y") {
                            activity.savePrefString("personalInfoCheck", "Y")
                        } else {
                            activity.savePrefString("personalInfoCheck", "")
                        }
                    }
                }
                "9999" -> {
                    activity.showMessage(activity.getString(R.string.response_error))
                }
                "0003" -> activity.showMessage(msg)
                "0006" -> activity.showMessage(msg)
                "0008" -> {
                    activity.showMessageDialog(msg) { dialog, which -> clearLoginFields(activity, dialog, which) }
                }
                else -> activity.showMessage(msg)
            }
        }
    }

    companion object {
        /**
         * Used as the 0008 dialog handler: after dismissing, it switches to the register tab and
         * then empties both the account and password fields.
         */
        private fun clearLoginFields(activity: MainActivity, dialog: MaterialDialog, @Suppress("UNUSED_PARAMETER") which: DialogAction) {
            dialog.dismiss()
            MainActivity.onRegisterTabSelected(activity)
            activity.findViewById<EditText>(R.id.consumer_login_account).setText("")
            activity.findViewById<EditText>(R.id.login_password).setText("")
        }
    }
}
