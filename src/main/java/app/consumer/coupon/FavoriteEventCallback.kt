/*
 * Loads the user's favourite events or vouchers for ArtExpoActivity and sorts them into the
 * activity's lists. A 2xx body is parsed into FavoriteEventResult. Code "0000" runs
 * populateFavorites on the UI thread, "0004" and "4004" log the user out, and other codes show the
 * generic or server message. populateFavorites only appends to the lists and never clears them,
 * then calls the supplied callback so the caller can refresh its display.
 */
package app.consumer.coupon

import app.adapter.ArtEventFavoriteListData
import app.config.model.CommonUtil
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dalverix.prec.R
import com.dalverix.prec.network.dataModule.FavoriteEventResult
import com.dalverix.prec.ui.activity.consumer.ArtExpoActivity
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class FavoriteEventCallback (val activity: ArtExpoActivity, val callback: () -> Unit): Callback {

    companion object {
        fun populateFavorites(result: FavoriteEventResult, activity: ArtExpoActivity, callback: () -> Unit) {
            val data = result.result
            // A currentType of "00" reads data.activity and puts every entry into allDiscountList.
            // Any other type reads data.voucher and splits its entries by expiry and use.
            if (activity.currentType == "00") {
                data.activity?.forEach {
                    var periodStr = ""
                    val startDate = it.startDate ?: ""
                    val endDate = it.endDate ?: ""
                    // The period is shown as start~end only when both dates are present; if either
                    // is missing it stays empty.
                    if (startDate.isNotEmpty() && endDate.isNotEmpty()) {
                        periodStr = "$startDate~$endDate"
                    }
                    activity.allDiscountList.add(
                            ArtEventFavoriteListData(
                                    it.uid ?: "",
                                    it.title ?: "",
                                    periodStr,
                                    it.locationName ?: "",
                                    it.imageUrl ?: "",
                                    true,
                                    it.type,
                                    it.category,
                                    it.used ?: ""))
                }
            } else {
                data.voucher?.forEach {
                    var periodStr = ""
                    val startDate = it.startDate ?: ""
                    val endDate = it.endDate ?: ""
                    if (startDate.isNotEmpty() && endDate.isNotEmpty()) {
                        periodStr = "$startDate~$endDate"
                    }
                    // Vouchers with category "EC" are skipped and end up in none of the lists.
                    if (it.category != "EC") {
                        val item = ArtEventFavoriteListData(
                            it.uid ?: "",
                            it.title ?: "",
                            periodStr,
                            it.locationName ?: "",
                            it.imageUrl ?: "",
                            true,
                            it.type,
                            it.category,
                            it.used ?: "")

                        var isExpired = false
                        if (endDate.isNotEmpty()) {
                            // Today is formatted and parsed back with the same yyyy/MM/dd pattern,
                            // which drops the time of day. So a voucher ending today is not
                            // expired; only an end date before today counts.
                            val sdf = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault())
                            isExpired = sdf.parse(sdf.format(Date()))!!.time > sdf.parse(endDate)?.time!!
                        }
                        // An expired voucher goes into expiredDiscountList, and also into
                        // usedDiscountList if used is "Y". allDiscountList gets only vouchers that
                        // are unused and not expired.
                        if (isExpired) {
                            activity.expiredDiscountList.add(item)
                        }
                        if (item.used == "Y") {
                            activity.usedDiscountList.add(item)
                        } else {
                            if (!isExpired) {
                                activity.allDiscountList.add(item)
                            }
                        }
                    }
                }
            }
            // The callback runs after either branch, even when the list in the result is null and
            // nothing was added.
            callback.invoke()
        }
    }

    override fun onFailure(call: Call, e: IOException) {
        // Handle request failure
        activity.hideLoading()
        activity.showMessage(activity.getString(R.string.network_error))
        ArtExpoActivity.logMessage(activity, "(requestActivitiesFavorite)fail :"+e.message)
    }

    override fun onResponse(call: Call, response: Response) {
        // Handle response
        activity.hideLoading()
        if (!response.isSuccessful) {
            activity.showMessage(activity.getString(R.string.response_error))
            ArtExpoActivity.logMessage(activity, "(requestActivitiesFavorite)response: "+response.body?.string())
        } else {
            // The body is kept in responseData because okhttp allows it to be read only once.
            val responseData = response.body?.string()
            ArtExpoActivity.logMessage(activity, "(requestActivitiesFavorite ArtExpoActivity)success response: "+responseData)
            class JsonType : TypeToken<FavoriteEventResult>() {}
            val result = Gson().fromJson<FavoriteEventResult>(responseData, JsonType().type)
            val message = if (CommonUtil.languageCode == "CN") {
                result.msg
            } else {
                if (result.msgEn.isNullOrEmpty()) result.msg else result.msgEn
            }
            when (result.code) {
                "0000" -> {
                    activity.runOnUiThread {
                        populateFavorites(result, activity, callback)
                    }
                }
                "0004" -> {
                    activity.logout(true)
                }
                "4004" -> {
                    activity.logout(true)
                }
                "9999" -> {
                    activity.showMessage(activity.getString(R.string.response_error))
                }
                else -> {
                    activity.showMessage(message)
                }
            }
        }
    }


}
