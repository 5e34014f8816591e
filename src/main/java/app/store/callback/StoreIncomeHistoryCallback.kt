/*
 * Handles the OkHttp reply to the weekly history request for StoreIncomeHistoryActivity. Every
 * outcome hides the loading indicator. Failures and non-2xx replies show a generic error. A 2xx
 * body is parsed into the plain NetworkResult, since only its code and messages are read. Code
 * 0000 moves on to StoreIncomeHistoryFinishActivity, 9999 shows the generic error, and every other
 * code shows the localized message.
 */
package app.store.callback

import android.content.Intent
import com.google.gson.Gson
import com.dalverix.prec.R
import com.dalverix.prec.network.dataModule.NetworkResult
import com.dalverix.prec.ui.activity.store.StoreIncomeHistoryActivity
import com.dalverix.prec.ui.activity.store.StoreIncomeHistoryFinishActivity
import app.config.model.CommonUtil
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class StoreIncomeHistoryCallback(val activity: StoreIncomeHistoryActivity) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        activity.hideLoading()

        activity.showMessage(activity.getString(R.string.network_error))
        activity.logMessage("(requestWeeklyHistory)fail :" + e.message)
    }

    override fun onResponse(call: Call, response: Response) {
        activity.hideLoading()

        if (!response.isSuccessful) {
            activity.showMessage(activity.getString(R.string.response_error))
            activity.logMessage("(requestWeeklyHistory)response: " + response.body?.string())
        } else {
            val responseValue = response.body?.string()
            activity.logMessage("(requestWeeklyHistory)success response: $responseValue")

            // The message is chosen before the switch: msg for languageCode "CN", otherwise msgEn
            // unless it is null or empty.
            val requestImageResp = Gson().fromJson<NetworkResult>(responseValue, NetworkResultTypeToken().type)
            val message = if (CommonUtil.languageCode == "CN") requestImageResp.msg else
                if (requestImageResp.msgEn.isNullOrEmpty()) requestImageResp.msg else requestImageResp.msgEn

            when (requestImageResp.code) {
                "0000" -> {
                    // This screen is closed after the finish screen is started, so it does not
                    // stay behind in the back stack.
                    val intent = Intent(activity, StoreIncomeHistoryFinishActivity::class.java)
                    activity.startActivityAndFinish(intent)
                    activity.finish()
                }
                "9999" -> activity.showMessage(activity.getString(R.string.response_error))
                else -> activity.showMessage(message)
            }
        }
    }
}
