/*
 * Handles the OkHttp reply to the email login request made from RegisterEmailActivity. A transport
 * failure or a non-2xx status only hides the loading view, shows a localized error and logs the
 * body or exception. A 2xx body is parsed with Gson into LoginResult, and its code picks the
 * branch. Codes 0000, 3008 and 3009 store the Bearer token, login flags and a growing set of user
 * ids through the activity's preference helpers. Only when status is "0" do they replace the
 * screen with FavoriteActivity, and every other code only shows a message.
 */
package app.account.login

import android.content.Intent
import com.dalverix.prec.R
import com.dalverix.prec.network.dataModule.LoginResult
import com.dalverix.prec.ui.activity.RegisterEmailActivity
import com.dalverix.prec.ui.activity.consumer.FavoriteActivity
import com.google.gson.Gson
import app.config.model.CommonUtil
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class LoginCallback2(private val activity: RegisterEmailActivity) : Callback {

    /**
     * No response arrived, so the user sees the generic network error and the exception goes to
     * both writeLog and logException.
     */
    override fun onFailure(call: Call, e: IOException) {
        activity.hideLoading()

        val error = activity.getString(R.string.network_error)
        activity.showMessage(error)
        RegisterEmailActivity.writeLog(activity, "(logIn)fail :${e.message}")
        activity.logException(e, "login fail")
    }

    /**
     * OkHttp calls this on a worker thread, so navigation below is posted with runOnUiThread;
     * hideLoading runs first, so the indicator is cleared on every path.
     */
    override fun onResponse(call: Call, response: Response) {
        activity.hideLoading()
        if (!response.isSuccessful) {
            // The body can be read only once, and here it is read only for logging; a null body
            // logs as "null".
            val responseStr = response.body?.string()
            val error = activity.getString(R.string.response_error)
            activity.showMessage(error)
            RegisterEmailActivity.writeLog(activity, "(logIn)response: $responseStr")
            activity.logException(Exception("login"), "response: $responseStr")

        } else {
            val responseStr = response.body?.string()
            RegisterEmailActivity.writeLog(activity, "(logIn)success response: $responseStr")
            val gson = Gson()
            // 可取得server回傳資料
            val loginResult = gson.fromJson<LoginResult>(responseStr, LoginResultType().type)
            // The CN language uses msg; any other language uses msgEn unless it is null or empty.
            // For example, a non-CN language with msgEn "" falls back to msg.
            val msg =
                if (CommonUtil.getLanguageCode() == "CN") loginResult.msg
                else if (loginResult.msgEn.isNullOrEmpty()) loginResult.msg
                else loginResult.msgEn

            when (loginResult.code) {
                "0000" -> {
                    // The token is stored already prefixed with the Bearer scheme.
                    activity.savePrefString("authorization", "Bearer ${loginResult.token}")
                    activity.savePrefString("loginState", "Y")
                    activity.savePrefString("userAccount", activity.account)
                    // Wall-clock milliseconds of this successful login.
                    activity.savePrefLong("loginTimeRecord", System.currentTimeMillis())
                    // 檢查是不是「第一次登入」
                    val recordStr = activity.getPref("loginRecord", "")
                    val gson = Gson()
                    // When the stored record is missing or Gson yields null, a new empty mutable
                    // set is used, so the contains and add below always have a set to work on.
                    val loginRecord = gson.fromJson<MutableSet<Int>>(recordStr, FullLoginRecordSetType().type)
                        ?: mutableSetOf()
                    val userId = loginResult.id
                    // isFirstLogin is only logged and no branch acts on it. For example, a saved
                    // record [12,7] with id 5 gives true and is saved back as [12,7,5]; a later
                    // login with id 5 gives false and leaves the set unchanged.
                    val isFirstLogin = !loginRecord.contains(userId)
                    activity.logMessage("第一次登入: $isFirstLogin")

                    // Missing fields default to dataComplete "0" and pwState "Y" before they are
                    // saved below.
                    val dataComplete = loginResult.dataComplete ?: "0"
                    val changePassEnabled = loginResult.forceChgPwd ?: "Y"

                    // 紀錄這次的userId進入紀錄, 保存紀錄
                    loginRecord.add(userId)
                    val loginRecordStr = gson.toJson(loginRecord)
                    activity.savePrefString("loginRecord", loginRecordStr)
                    activity.savePrefString("isStore", "N")
                    activity.savePrefString("consumerStatus", loginResult.status ?: "")
                    // userId is stored as text, while the login record keeps ids as numbers.
                    activity.savePrefString("userId", loginResult.id.toString())
                    activity.savePrefString("dataComplete", dataComplete)
                    activity.savePrefString("pwState", changePassEnabled)


                    // The preferences above are saved before this check, so any status other than
                    // "0" still keeps the session but stays on RegisterEmailActivity without a
                    // message.
                    if (loginResult.status == "0") {
                        activity.runOnUiThread {
                            openFavoritesAfterLogin(activity)
                        }
                    }
                }
                "0003" -> {
                    activity.showMessage(msg)
                }
                "3008" -> {
                    // Same session setup as 0000, except that userAccount, dataComplete and
                    // pwState are not written on this path.
                    activity.savePrefString("authorization", "Bearer ${loginResult.token}")
                    activity.savePrefString("loginState", "Y")
                    activity.savePrefLong("loginTimeRecord", System.currentTimeMillis())
                    val recordStr = activity.getPref("loginRecord", "")
                    val gson = Gson()
                    // LoginRecordSetType declares the same Set<Int> type as
                    // FullLoginRecordSetType, so the record is read and grown exactly as in 0000.
                    val loginRecord = gson.fromJson<MutableSet<Int>>(recordStr, LoginRecordSetType().type)
                        ?: mutableSetOf()
                    val userId = loginResult.id
                    val isFirstLogin = !loginRecord.contains(userId)
                    activity.logMessage("第一次登入: $isFirstLogin")

                    // 紀錄這次的userId進入紀錄, 保存紀錄
                    loginRecord.add(userId)
                    val loginRecordStr = gson.toJson(loginRecord)
                    activity.savePrefString("loginRecord", loginRecordStr)
                    activity.savePrefString("isStore", "N")
                    activity.savePrefString("consumerStatus", loginResult.status ?: "")
                    activity.savePrefString("userId", loginResult.id.toString())

                    if (loginResult.status == "0") {
                        activity.runOnUiThread {
                            openFavoritesAfterFirstLogin(activity)
                        }
                    }
                }
                "3009" -> {
                    // 3009 runs the same steps as 3008.
                    activity.savePrefString("authorization", "Bearer ${loginResult.token}")
                    activity.savePrefString("loginState", "Y")
                    activity.savePrefLong("loginTimeRecord", System.currentTimeMillis())

                    val recordStr = activity.getPref("loginRecord", "")
                    val gson = Gson()
                    val loginRecord = gson.fromJson<MutableSet<Int>>(recordStr, LoginRecordSetType().type)
                        ?: mutableSetOf()
                    val userId = loginResult.id
                    val isFirstLogin = !loginRecord.contains(userId)
                    activity.logMessage("第一次登入: $isFirstLogin")

                    // 紀錄這次的userId進入紀錄, 保存紀錄
                    loginRecord.add(userId)
                    val loginRecordStr = gson.toJson(loginRecord)
                    activity.savePrefString("loginRecord", loginRecordStr)
                    activity.savePrefString("isStore", "N")
                    activity.savePrefString("consumerStatus", loginResult.status ?: "")
                    activity.savePrefString("userId", loginResult.id.toString())

                    if (loginResult.status == "0") {
                        activity.runOnUiThread {
                            openFavoritesAfterFirstLogin(activity)
                        }
                    }
                }
                "9999" -> {
                    // 9999 ignores the server text and shows the app's generic response error.
                    val unexpectedAlert = activity.getString(R.string.response_error)
                    activity.showMessage(unexpectedAlert)
                }
                else -> {
                    // 0003 and every unlisted code show the localized server message and stay on
                    // this screen.
                    activity.showMessage(msg)
                }
            }
        }
    }

    companion object {
        /**
         * Finishing after starting FavoriteActivity removes the login screen from the back stack,
         * so Back does not return to it.
         */
        private fun openFavoritesAfterLogin(activity: RegisterEmailActivity) {
            val gotoFavoriteIntent = Intent(activity, FavoriteActivity::class.java)
            activity.startActivity(gotoFavoriteIntent)
            activity.finish()
        }

        /**
         * Same steps as openFavoritesAfterLogin; used by the 3008 and 3009 paths.
         */
        private fun openFavoritesAfterFirstLogin(activity: RegisterEmailActivity) {
            val gotoFavoriteIntent = Intent(activity, FavoriteActivity::class.java)
            activity.startActivity(gotoFavoriteIntent)
            activity.finish()
        }
    }
}
