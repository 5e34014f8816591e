/*
 * Handles the OkHttp reply to the weekly confirmation request for StoreIncomeCheckActivity.
 * Failures and non-2xx replies show a generic error after the loading indicator is hidden. A 2xx
 * body is parsed into StoreIncomeResult, and its code decides the result: a plain message, a
 * logout, or a dialog whose dismissal reloads the income data.
 */
package app.store.callback

import com.google.gson.Gson
import com.dalverix.prec.R
import com.dalverix.prec.network.dataModule.StoreIncomeResult
import com.dalverix.prec.ui.activity.store.StoreIncomeCheckActivity
import app.config.model.CommonUtil
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class StoreIncomeCheckCallback(val activity: StoreIncomeCheckActivity) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        activity.hideLoading()
        activity.showMessage(activity.getString(R.string.network_error))
        activity.logMessage("(weeklyConfirm)fail :" + e.message)
    }

    override fun onResponse(call: Call, response: Response) {
        activity.hideLoading()

        if (!response.isSuccessful) {
            activity.showMessage(activity.getString(R.string.response_error))
            activity.logMessage("(weeklyConfirm)response: " + response.body?.string())
        } else {
            val responseValue = response.body?.string()
            activity.logMessage("(weeklyConfirm)success response: $responseValue")

            val getConfirmResp = Gson().fromJson<StoreIncomeResult>(responseValue, StoreIncomeCheckTypeToken().type)
            val message = if (CommonUtil.languageCode == "CN") getConfirmResp.msg else
                if (getConfirmResp.msgEn.isNullOrEmpty()) getConfirmResp.msg else getConfirmResp.msgEn

            // There is no 0000 case here. Code 2100 is the only one that reloads data, and 2101,
            // like any unlisted code, just shows the message.
            when (getConfirmResp.code) {
                "2101" -> activity.showMessage(message)
                "0004" -> activity.logout(true)
                "4004" -> activity.logout(true)
                "9999" -> activity.showMessage(activity.getString(R.string.response_error))
                "2100" -> {
                    // The reload happens only after the user presses the dialog button, and the
                    // dialog is dismissed first.
                    activity.showMessageDialog(message) { dialog, _ ->
                        dialog.dismiss()
                        activity.loadIncomeData()
                    }
                }
                else -> activity.showMessage(message)
            }
        }
    }
}
