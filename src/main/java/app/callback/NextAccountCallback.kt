/*
 * Handles the account response for an activity. Failures and non-2xx replies hide loading and show
 * an error, while a "0000" result updates the activity's currentState and calls ignoreInt on the
 * UI thread. The codes "0004" and "4004" log out, and any other code shows the language-selected
 * message.
 */
package app.callback

import com.dalverix.prec.R
import com.dalverix.prec.network.dataModule.NextAccountResult
import com.dalverix.prec.ui.BaseActivity
import app.config.model.CommonUtil
import com.google.gson.Gson
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class NextAccountCallback(private val activity: BaseActivity) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        activity.hideLoading()
        activity.showMessage(activity.getString(R.string.network_error))
        activity.logMessage("(requestMyNextAccount)fail :${e.message}")
    }
    companion object {
        /**
         * Reads only the first ecSpecial entry. If the list is null or empty, favorite and used
         * both become the string "null", so currentState becomes "null" and ignoreInt(1) follows.
         */
        private fun handleAccountResult(result: NextAccountResult, activity: BaseActivity) {
            val data = result.result
            val newSt = data.ecSpecial?.getOrNull(0)?.favorite
            activity.currentState = newSt.toString()
            val used = data.ecSpecial?.getOrNull(0)?.used.toString()
            // If favorite is "1" and used is "N", the result is ignoreInt(1). If favorite is "0",
            // or used is "Y", the result is ignoreInt(0). Any used value other than "Y", including
            // an empty one, counts as unused.
            if (activity.currentState != "0" && (used.isEmpty() || used != "Y")) {
                activity.ignoreInt(1)
            } else {
                activity.ignoreInt(0)
            }
        }
    }

    override fun onResponse(call: Call, response: Response) {
        activity.hideLoading()
        if (!response.isSuccessful) {
            activity.showMessage(activity.getString(R.string.response_error))
            activity.logMessage("(BaseActivity requestMyNextAccount)response: ${response.body?.string()}")
            return
        }
        val responseBody = response.body?.string()
        activity.logMessage("(BaseActivity requestMyNextAccount)success response: $responseBody")
        val result: NextAccountResult = Gson().fromJson(responseBody, NextAccountType().type)
        val msg =
            if (CommonUtil.getLanguageCode() == "CN") result.msg else if (result.msgEn.isNullOrEmpty()) result.msg else result.msgEn
        when (result.code) {
            "0000" -> {
                // Only this branch is posted through runOnUiThread, because it writes
                // activity.currentState and calls ignoreInt. The other branches call the activity
                // directly on the response thread.
                activity.runOnUiThread {
                    handleAccountResult(result, activity)
                }
            }
            "0004","4004" -> {
                activity.logout(true)
            }
            else -> activity.showMessage(msg)

        }
    }
}
