/*
 * Handles the reply to the request logged as weeklyConfirm from StoreIncomeMultipleCheckActivity.
 * Both callbacks call hideLoading first; failures and non-2xx replies show a generic error and
 * log. A 2xx body is parsed into StoreIncomeResult and its code picks the outcome.
 */
package app.store.callback

import android.app.Activity
import com.dalverix.prec.R
import com.dalverix.prec.network.dataModule.StoreIncomeResult
import com.dalverix.prec.ui.activity.store.StoreIncomeMultipleCheckActivity
import app.config.model.CommonUtil
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class StoreIncomeCallback2(
    private val activity: StoreIncomeMultipleCheckActivity
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        activity.hideLoading()
        val msg = activity.getString(R.string.network_error)
        activity.showMessage(msg)
        activity.logDebug("(weeklyConfirm)fail :" + e.message)
    }

    override fun onResponse(call: Call, response: Response) {
        activity.hideLoading()
        if (!response.isSuccessful) {
            val msg = activity.getString(R.string.response_error)
            activity.showMessage(msg)
            activity.logDebug("(weeklyConfirm)response: ${response.body?.string()}")
            return
        }

        val body = response.body?.string()
        activity.logDebug("(weeklyConfirm)success response: $body")
        // The TypeToken subclass keeps the generic type available to Gson at runtime.
        val res = Gson().fromJson<StoreIncomeResult>(body, StoreIncomeResultType().type)

        // English message only when not CN and one was sent
        val message = if (CommonUtil.languageCode == "CN") res.msg
        else res.msgEn?.takeIf { it.isNotEmpty() } ?: res.msg

        when (res.code) {
            "2100" -> {
                // Code 2100 reports RESULT_OK and closes the activity only from the dialog's
                // callback, so the caller sees success after the user acknowledges it.
                activity.showMessageDialog(message) { dialog, _ ->
                    dialog.dismiss()
                    // setResult has to run before finish for the result to reach the calling
                    // activity.
                    activity.setResult(Activity.RESULT_OK)
                    activity.finish()
                }
            }
            "2101" -> {
                activity.showMessage(message)
            }
            "0004" -> {
                // Codes 0004 and 4004 both end the session through logout(true).
                activity.logout(true)
            }
            "4004" -> {
                activity.logout(true)
            }
            "9999" -> {
                val msg = activity.getString(R.string.response_error)
                activity.showMessage(msg)
            }
            else -> {
                activity.showMessage(message)
            }
        }
    }

    private class StoreIncomeResultType : TypeToken<StoreIncomeResult>() {}
}
