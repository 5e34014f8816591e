/*
 * Handles the OkHttp reply to the event-detail request for ArtExpoDetailStoreActivity. Every path
 * first hides the loading indicator. A transport failure, a non-2xx reply, code "9999" or any
 * other code except "0000" shows a dialog whose button dismisses it and finishes the activity. On
 * "0000" the parsed result may set the activity's isLoaded and isUsed flags, and is then handed to
 * bindDetail on the UI thread.
 */
package app.consumer.coupon

import app.config.model.CommonUtil
import com.dalverix.prec.R
import com.dalverix.prec.network.dataModule.ArtEventDetailResult
import com.dalverix.prec.ui.activity.consumer.ArtExpoDetailStoreActivity
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

/**
 * Callback for requestEventDetail (ArtExpoDetailStoreActivity).
 */
class ArtExpoDetailCallback(private val activity: ArtExpoDetailStoreActivity) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        activity.hideLoading()
        // Dismissing the dialog also finishes the activity, so a failed load leaves the detail
        // screen.
        activity.showMessageDialog(activity.getString(R.string.network_error)) { dialog, _ ->
            dialog.dismiss()
            activity.finish()
        }
        ArtExpoDetailStoreActivity.showMessage(activity, "(requestEventDetail)fail :" + e.message)
    }

    override fun onResponse(call: Call, response: Response) {
        activity.hideLoading()
        if (!response.isSuccessful) {
            activity.showMessageDialog(activity.getString(R.string.response_error)) { dialog, _ ->
                dialog.dismiss()
                activity.finish()
            }
            // The error body is read only for the log text, and this is its only read on this
            // path, since an OkHttp body can be consumed just once.
            ArtExpoDetailStoreActivity.showMessage(activity, "(requestEventDetail)response: " + response.body?.string())
            return
        }
        val resultString = response.body?.string()
        ArtExpoDetailStoreActivity.showMessage(activity, "(requestEventDetail)success response: " + resultString)

        // Parses the whole body into ArtEventDetailResult, with the TypeToken giving Gson the
        // target type.
        val result = Gson().fromJson<ArtEventDetailResult>(resultString, object : TypeToken<ArtEventDetailResult>() {}.type)
        // Picks the message by UI language. "CN" uses msg. Other languages use msgEn and fall back
        // to msg when msgEn is null or empty: null becomes "" through orEmpty, and ifEmpty then
        // returns msg.
        val msg = if (CommonUtil.getLanguageCode() == "CN") {
            result.msg
        } else {
            result.msgEn.orEmpty().ifEmpty { result.msg }
        }
        when (result.code) {
            "0000" -> {
                val appDeal = result.result.appDeal
                // isLoaded only ever changes to true here; an appDeal other than "Y" leaves its
                // current value.
                if (!appDeal.isNullOrEmpty() && "Y" == appDeal) {
                    activity.isLoaded = true
                }
                val used = result.result.used
                // isUsed becomes true only when used is "Y" and appDeal is non-empty; otherwise it
                // keeps its current value.
                if (!appDeal.isNullOrEmpty() && "Y" == used) {
                    activity.isUsed = true
                }
                // OkHttp runs callbacks on a background thread, so view binding is posted to the
                // UI thread after both flags have been set.
                activity.runOnUiThread { bindEventDetail(activity, result) }
            }
            "9999" -> {
                activity.showMessageDialog(activity.getString(R.string.response_error)) { dialog, _ ->
                    dialog.dismiss()
                    activity.finish()
                }
            }
            else -> {
                activity.showMessageDialog(msg) { dialog, _ ->
                    dialog.dismiss()
                    activity.finish()
                }
            }
        }
    }

    companion object {
        /**
         * Forwards to the activity's bindDetail and is internal, so other code in the module can
         * use the same binding.
         */
        internal fun bindEventDetail(activity: ArtExpoDetailStoreActivity, result: ArtEventDetailResult) {
            activity.bindDetail(result)
        }
    }
}
