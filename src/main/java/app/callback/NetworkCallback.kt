/*
 * Handles OkHttp results for an activity. Loading is hidden first, then transport failures and
 * non-2xx replies show an error, and otherwise the body is parsed into NetworkResult and routed by
 * its code. Only code "0000" runs the caller's onSuccess, which is invoked directly without
 * runOnUiThread.
 */
package app.callback

import com.dalverix.prec.R
import com.dalverix.prec.network.dataModule.NetworkResult
import com.dalverix.prec.ui.BaseActivity
import app.config.model.CommonUtil
import com.google.gson.Gson
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class NetworkCallback(private val activity: BaseActivity,
                      private val onSuccess: () -> Unit
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        activity.hideLoading()
        activity.showMessage(activity.getString(R.string.network_error))
        activity.logMessage("(idBinding)fail :${e.message}")
    }

    override fun onResponse(call: Call, response: Response) {
        activity.hideLoading()
        if (!response.isSuccessful) {
            activity.showMessage(activity.getString(R.string.response_error))
            // The failure branch reads the body once for logging and then returns, so the body is
            // never read a second time.
            activity.logMessage("(idBinding)response: ${response.body?.string()}")
            return
        }

        // The body string is read once and reused for both logging and parsing, because the
        // response body is consumed on its first read.
        val responseBody = response.body?.string()
        activity.logMessage("(idBinding)success response: $responseBody")

        val result: NetworkResult = Gson().fromJson(responseBody, NetworkResultType().type)
        // A "CN" language code uses msg. Any other language uses msgEn unless it is null or empty,
        // in which case it falls back to msg.
        val msg = if (CommonUtil.getLanguageCode() == "CN") result.msg
        else if (result.msgEn.isNullOrEmpty()) result.msg else result.msgEn
        // "0000" runs onSuccess, while "0004" and "4004" force logout(true). "9999" shows the
        // generic response error instead of the server text, and every other code, "0500"
        // included, shows the selected msg.
        when (result.code) {
            "0000" -> {
                onSuccess()
            }
            "0500" -> {
                activity.showMessage(msg)
            }

            "0004","4004" -> activity.logout(true)
            "9999" -> activity.showMessage(activity.getString(R.string.response_error))
            else -> activity.showMessage(msg)
        }
    }
}
