/*
 * Handles the OkHttp reply to the income data request for StoreIncomeActivity. After hiding the
 * loading indicator, it treats failures and non-2xx replies as generic errors. A 2xx body is
 * parsed into StoreIncomeResult, and the code switch picks the next step. On success
 * showIncomeResult runs on the UI thread. It shows the verification state, update time and total
 * income, stores the daily transactions newest first, and saves the weekly list as JSON before
 * calling showIncomeList.
 */
package app.store.callback

import android.widget.TextView
import app.config.model.CommonUtil
import com.google.gson.Gson
import com.dalverix.prec.R
import com.dalverix.prec.network.dataModule.StoreIncomeResult
import com.dalverix.prec.ui.activity.store.StoreIncomeActivity
import kotlin.comparisons.compareValues
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class StoreIncomeCallback(val activity: StoreIncomeActivity) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        activity.hideLoading()
        activity.showMessage(activity.getString(R.string.network_error))
        activity.logMessage("(getIncomeData)fail :" + e.message)
    }

    override fun onResponse(call: Call, response: Response) {
        activity.hideLoading()
        if (!response.isSuccessful) {
            activity.showMessage(activity.getString(R.string.response_error))
            activity.logMessage("(getIncomeData)response: " + response.body?.string())
        } else {
            val responseValue = response.body?.string()
            activity.logMessage("(getIncomeData)success response: $responseValue")

            val getStoreIncomeResp = Gson().fromJson<StoreIncomeResult>(responseValue, StoreIncomeTypeToken().type)
            val message = if (CommonUtil.languageCode == "CN") getStoreIncomeResp.msg else
                if (getStoreIncomeResp.msgEn.isNullOrEmpty()) getStoreIncomeResp.msg else getStoreIncomeResp.msgEn

            // Code 0000 renders the result; 0004 and 4004 log out; 9999 shows the generic error;
            // anything else shows the localized server message.
            when (getStoreIncomeResp.code) {
                "0000" -> activity.runOnUiThread { showIncomeResult(getStoreIncomeResp, activity) }
                "0004" -> activity.logout(true)
                "4004" -> activity.logout(true)
                "9999" -> activity.showMessage(activity.getString(R.string.response_error))
                else -> activity.showMessage(message)
            }
        }
    }

    private fun showIncomeResult(getStoreIncomeResp: StoreIncomeResult, activity: StoreIncomeActivity) {
        val stateMessage = if (CommonUtil.languageCode == "CN") getStoreIncomeResp.result.verifyMsg
        else getStoreIncomeResp.result.verifyMsgEn
        // Only the exact string "Y" counts as verified; any other value, including null, passes
        // false.
        activity.showStoreState(getStoreIncomeResp.result.verifyCode == "Y", stateMessage)

        val updateTime = activity.getString(2131689992, getStoreIncomeResp.result.statTime)
        activity.findViewById<TextView>(R.id.update_time).text = updateTime
        val totalIncome = CommonUtil.formatThousands(getStoreIncomeResp.result.incomeTotal)
        activity.findViewById<TextView>(R.id.total_income).text = totalIncome
        // The arguments to compareValues are swapped, so showDate sorts descending, and null
        // dates, which compareValues ranks lowest, end up last.
        activity.transactions = getStoreIncomeResp.result.dailyTransaction.sortedWith(kotlin.Comparator { o1, o2 ->
            compareValues(o2.showDate, o1.showDate)
        })

        val passObject = Gson().toJson(getStoreIncomeResp.result.weeklyTransaction)
        // Saved under the key "weeklyCheck" before showIncomeList runs.
        activity.savePrefString("weeklyCheck", passObject)
        activity.showIncomeList()
    }
}
