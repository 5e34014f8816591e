/*
 * Handles the single sign-on response for an activity. Loading is hidden, then transport failures
 * and non-2xx replies show an error. A "0000" result appends result.data to a fixed portal path
 * and opens it with openServiceText, and any other code shows result.message.
 */
package app.callback

import com.dalverix.prec.R
import com.dalverix.prec.network.dataModule.SsoResult
import com.dalverix.prec.ui.BaseActivity
import com.google.gson.Gson
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class SsoCallback(private val activity: BaseActivity) : Callback {
        override fun onFailure(call: Call, e: IOException) {
            activity.hideLoading()
            activity.showMessage(activity.getString(R.string.network_error))
            activity.logMessage("(paperRefund)fail :${e.message}")
        }

        override fun onResponse(call: Call, response: Response) {
            activity.hideLoading()
            if (!response.isSuccessful) {
                activity.showMessage(activity.getString(R.string.response_error))
                activity.logMessage("(paperRefund)response: ${response.body?.string()}")
                return
            }

            val responseBody = response.body?.string()
            activity.logMessage("(paperRefund)success response: $responseBody")

            val result: SsoResult = Gson().fromJson(responseBody, SsoResultType().type)
            if (result.code == "0000") {
                // result.data is inserted as the last path segment exactly as received, with no
                // encoding.
                val url = "https://portal.example/promote_s/s/st07/${result.data}"
                activity.logMessage("url: $url")
                activity.openServiceText(url)
            } else {
                // Unlike the other callbacks, this shows result.message with no language
                // selection, and no code triggers a logout.
                activity.showMessage(result.message)
            }
        }
    }
