/*
 * Handles the OkHttp reply to the favorite event request for ArtDiscountActivity. On code 0000,
 * each voucher is mapped on the UI thread to an ArtEventFavoriteListData. Those whose type matches
 * the activity's eventType are sorted into usedDiscounts or allDiscounts. The callback passed in
 * runs afterwards so the caller can redraw from the filled lists. Codes 4004 and 0004 log the user
 * out, while 9999, other codes, HTTP errors and network failures show a message.
 */
package app.consumer.coupon

import app.adapter.ArtEventFavoriteListData
import app.config.model.CommonUtil
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dalverix.prec.R
import com.dalverix.prec.network.dataModule.FavoriteEventResult
import com.dalverix.prec.ui.activity.consumer.ArtDiscountActivity
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * 收藏事件回調類別
 * 處理收藏事件資料的獲取與處理
 */
class FavoriteEventCallback2(
    private val activity: ArtDiscountActivity,
    private val callback: () -> Unit
) : Callback {
    
    override fun onFailure(call: Call, e: IOException) {
        activity.hideLoading()
        activity.showMessage(activity.getString(R.string.network_error))
        ArtDiscountActivity.logMessage(activity, "(requestFavoriteEvent)fail :${e.message}")
    }

    override fun onResponse(call: Call, response: Response) {
        activity.hideLoading()
        if (!response.isSuccessful) {
            activity.showMessage(activity.getString(R.string.response_error))
            ArtDiscountActivity.logMessage(activity, "(requestFavoriteEvent)response: ${response.body?.string()}")
        } else {
            val bodyText = response.body?.string()
            ArtDiscountActivity.logMessage(activity, "(requestFavoriteEvent)success response: $bodyText")
            val retP = Gson().fromJson<FavoriteEventResult>(
                bodyText, 
                FavoriteEventResultToken().type
            )
            // msg is used for CN, otherwise msgEn unless it is null or empty.
            val msg = if (CommonUtil.languageCode == "CN") {
                retP.msg
            } else {
                if (retP.msgEn.isNullOrEmpty()) {
                    retP.msg
                } else {
                    retP.msgEn
                }
            }

            when(retP.code) {
                "0000" -> {
                    activity.runOnUiThread {
                        // A null voucher list adds nothing, but callback below still runs.
                        retP.result.voucher?.forEach {
                            val startTime = it.startDate ?: ""
                            val endTime = it.endDate ?: ""
                            
                            // time is "start~end" only when both dates are present. A missing
                            // start or end gives "".
                            val time = when {
                                startTime.isEmpty() -> ""
                                endTime.isEmpty() -> ""
                                else -> "$startTime~$endTime"
                            }
                            
                            // Every item is built with the favorite flag true. Null uid, title,
                            // location, image and used values become empty strings.
                            val favoriteeEvent = ArtEventFavoriteListData(
                                it.uid ?: "",
                                it.title ?: "",
                                time,
                                it.locationName ?: "",
                                it.imageUrl ?: "",
                                true,
                                it.type,
                                it.category,
                                it.used ?: ""
                            )
                            
                            // Items whose type differs from eventType are skipped. used "Y" goes
                            // to usedDiscounts, and anything else, including "", goes to
                            // allDiscounts. The lists are appended to here, not cleared.
                            if (activity.eventType == favoriteeEvent.type) {
                                if (favoriteeEvent.used == "Y") {
                                    activity.usedDiscounts.add(favoriteeEvent)
                                } else {
                                    activity.allDiscounts.add(favoriteeEvent)
                                }
                            }
                        }

                        // Runs once, after every voucher has been sorted, still on the UI thread.
                        callback()
                    }
                }
                "4004", "0004" -> activity.logout(true)
                "9999" -> activity.showMessage(activity.getString(R.string.response_error))
                else -> activity.showMessage(msg)
            }
        }
    }

    private class FavoriteEventResultToken : TypeToken<FavoriteEventResult>()
}
