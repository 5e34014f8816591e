/*
 * Handles the reply to a favorite-event request for ArtECActivity. Failures and non-2xx replies
 * hide the loading view, show an error and log. A parsed reply is routed by its code string. For
 * "0000", vouchers are sorted into the activity's usedDiscounts and allDiscounts on the UI thread
 * before the caller's callback runs. Codes "4004" and "0004" log the user out.
 */
package app.consumer.coupon

import app.adapter.ArtEventFavoriteListData
import app.config.model.CommonUtil
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dalverix.prec.R
import com.dalverix.prec.network.dataModule.FavoriteEventResult
import com.dalverix.prec.ui.activity.consumer.ArtECActivity
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class FavoriteEventCallback3(
    private val activity: ArtECActivity, private val callback: () -> Unit
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        activity.hideLoading()
        val msg = activity.getString(R.string.network_error)
        activity.showMessage(msg)
        activity.logActivityMessage("(requestFavoriteEvent)fail :" + e.message)
    }

    @Throws(IOException::class)
    override fun onResponse(call: Call, response: Response) {
        activity.hideLoading()
        if (!response.isSuccessful) {
            val msg = activity.getString(R.string.response_error)
            activity.showMessage(msg)
            activity.logActivityMessage(
                "(requestFavoriteEvent)response: " + (if (response.body != null) response.body!!
                    .string() else null)
            )
        } else {
            // The body string is read once and reused for both the log and the Gson parse.
            val bodyStr = if (response.body != null) response.body!!
                .string() else null
            activity.logActivityMessage("(requestFavoriteEvent)success response: $bodyStr")
            val result: FavoriteEventResult = Gson().fromJson(
                bodyStr, FavoriteEventType().type
            )
            val message: String
            // A "CN" language code uses msg. Any other code uses msgEn, falling back to msg when
            // msgEn is null or empty.
            message = if (CommonUtil.getLanguageCode() == "CN") {
                result.msg
            } else {
                val engMsg = result.msgEn
                if (engMsg != null && !engMsg.isEmpty()) result.msgEn else result.msg
            }
            when (result.code) {
                "9999" -> activity.showMessage(activity.getString(R.string.response_error))
                "0000" -> activity.runOnUiThread { this.addFavoriteVouchers(result, callback, activity) }
                "4004", "0004" -> activity.logout(true)
                else -> activity.showMessage(message)
            }
        }
    }

    private fun addFavoriteVouchers(
        result: FavoriteEventResult, callback: () -> Unit, activity: ArtECActivity
    ) {
        val favoriteLs = result.result.voucher
        if (favoriteLs != null) {
            for (f in favoriteLs) {
                var start = f.startDate
                if (start == null) start = ""
                var end = f.endDate
                if (end == null) end = ""
                val dateStr: String
                dateStr =
                    if (start.length != 0) if (end.length == 0) "" else start + "~" + end else ""
                val category = f.category
                // Vouchers outside category "EC" are skipped.
                if ("EC" == category) {
                    val id = f.uid ?: ""
                    val title = f.title ?: ""
                    val loc = f.locationName ?: ""
                    val img = f.imageUrl ?: ""
                    val used = f.used ?: ""
                    val eventData = ArtEventFavoriteListData(
                        id, title, dateStr, loc, img, true, f.type, f.category, used
                    )
                    // Only vouchers whose type equals the activity's eventType are kept. Those
                    // with used equal to "Y" go to usedDiscounts, and all others go to
                    // allDiscounts.
                    when (activity.eventType) {
                        eventData.type -> if ("Y" == eventData.used) activity.usedDiscounts.add(
                            eventData
                        )
                        else activity.allDiscounts.add(eventData)
                    }
                }
            }
        }
        // The callback runs even when the voucher list is null or nothing matched.
        callback()
    }

    /**
     * Gives Gson the FavoriteEventResult type to parse into.
     */
    class FavoriteEventType : TypeToken<FavoriteEventResult>()
}
