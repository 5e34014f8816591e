/*
 * Handles the OkHttp reply to the used-voucher request for ArtPassportActivity and converts it
 * into ArtPassportListData rows. Transport failures and non-2xx replies are only logged, with no
 * message to the user. Codes "0004" and "4004" log the user out, while "9999" and any other
 * non-"0000" code show a message. On "0000" the voucherUsed entries are mapped on the UI thread,
 * the used count is stored on the activity, and the rows are passed to the constructor's callback.
 */
package app.consumer.coupon

import app.adapter.ArtPassportListData
import app.config.model.CommonUtil
import com.dalverix.prec.R
import com.dalverix.prec.network.dataModule.FavoriteEventUsedResult
import com.dalverix.prec.ui.activity.consumer.ArtPassportActivity
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

/**
 * Callback for requestActivitiesFavoriteUsed (ArtPassportActivity).
 */
class FavoriteUsedCallback(
    private val activity: ArtPassportActivity,
    private val callback: (List<ArtPassportListData>) -> Unit
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        // Unlike the error codes below, a transport failure shows nothing to the user: it is
        // logged and the loader is hidden.
        ArtPassportActivity.logMessage(activity, "(requestActivitiesFavoriteUsed)fail :" + e.message)
        activity.hideLoading()
    }

    override fun onResponse(call: Call, response: Response) {
        activity.hideLoading()
        if (!response.isSuccessful) {
            ArtPassportActivity.logMessage(activity, "(requestActivitiesFavoriteUsed)response: " + response.body?.string())
            return
        }
        val resultString = response.body?.string()
        ArtPassportActivity.logMessage(activity, "(requestActivitiesFavoriteUsed)success response: " + resultString)

        // Gson parses the body into FavoriteEventUsedResult, whose result carries both voucherUsed
        // and voucherUsedCount.
        val result = Gson().fromJson<FavoriteEventUsedResult>(resultString, object : TypeToken<FavoriteEventUsedResult>() {}.type)
        val msg = if (CommonUtil.getLanguageCode() == "CN") {
            result.msg
        } else {
            result.msgEn.orEmpty().ifEmpty { result.msg }
        }
        when (result.code) {
            "0000" -> {
                activity.runOnUiThread {
                    convertToUsedItems(result, callback, activity)
                }
            }
            "0004", "4004" -> {
                // Both session codes call logout(true) instead of showing msg.
                activity.logout(true)
            }
            "9999" -> {
                activity.showMessage(activity.getString(R.string.response_error))
            }
            else -> {
                activity.showMessage(msg)
            }
        }
    }

    companion object {
        private fun convertToUsedItems(
            result: FavoriteEventUsedResult,
            callback: (List<ArtPassportListData>) -> Unit,
            activity: ArtPassportActivity
        ) {
            val resultData = result.result
            val items = mutableListOf<ArtPassportListData>()
            // A null voucherUsed gives an empty list and leaves mVoucherUsedCount unchanged.
            resultData.voucherUsed?.forEach { usedDatum ->
                activity.mVoucherUsedCount = result.result.voucherUsedCount
                val startDate = usedDatum.startDate ?: ""
                val endDate = usedDatum.endDate ?: ""
                // The date text needs both ends, so "S" and "E" give "S~E". The raw startDate and
                // endDate are also stored in their own fields.
                val dateText = if (startDate.isNotEmpty() && endDate.isNotEmpty()) {
                    "$startDate~$endDate"
                } else ""
                // Missing strings become "", and a missing useAmt becomes 0.
                items.add(
                    ArtPassportListData(
                        uid = usedDatum.UID ?: "",
                        title = usedDatum.title ?: "",
                        date = dateText,
                        location = usedDatum.locationName ?: "",
                        image = usedDatum.imageUrl ?: "",
                        type = usedDatum.type ?: "",
                        category = usedDatum.category ?: "",
                        used = usedDatum.used ?: "",
                        startDate = startDate,
                        endDate = endDate,
                        favorite = usedDatum.favorite ?: "",
                        useDate = usedDatum.useDate ?: "",
                        useStore = usedDatum.useStore ?: "",
                        useAmount = usedDatum.useAmt ?: 0,
                        useNote = usedDatum.useNote ?: "",
                        displayTag = usedDatum.displayTag ?: ""
                    )
                )
            }
            // The callback receives the rows once, on the UI thread.
            callback(items)
        }
    }
}
