/*
 * Handles the OkHttp reply to the favorite-activities request for ArtFavoriteActivity and turns it
 * into list rows. Failures and error codes only show a message and leave the screen open, while
 * codes "0004" and "4004" log the user out. On "0000" the result's activity entries are mapped to
 * ArtEventFavoriteListData on the UI thread. The rows then go to the callback given at
 * construction, so that callback runs on the UI thread.
 */
package app.consumer.coupon

import app.adapter.ArtEventFavoriteListData
import app.config.model.CommonUtil
import com.dalverix.prec.R
import com.dalverix.prec.network.dataModule.FavoriteEventResult
import com.dalverix.prec.ui.activity.consumer.ArtFavoriteActivity
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

/**
 * Callback for requestActivitiesFavorite (ArtFavoriteActivity).
 */
class FavoriteActivitiesCallback(
    private val activity: ArtFavoriteActivity,
    private val callback: (List<ArtEventFavoriteListData>) -> Unit
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        activity.hideLoading()
        activity.showMessage(activity.getString(R.string.network_error))
        ArtFavoriteActivity.logMessage(activity, "(requestActivitiesFavorite)fail :" + e.message)
    }

    override fun onResponse(call: Call, response: Response) {
        activity.hideLoading()
        if (!response.isSuccessful) {
            activity.showMessage(activity.getString(R.string.response_error))
            ArtFavoriteActivity.logMessage(activity, "(requestActivitiesFavorite)response: " + response.body?.string())
            return
        }
        val resultString = response.body?.string()
        ArtFavoriteActivity.logMessage(activity, "(requestActivitiesFavorite)success response: " + resultString)

        // Gson parses the body into FavoriteEventResult, whose result holds the activity list.
        val result = Gson().fromJson<FavoriteEventResult>(resultString, object : TypeToken<FavoriteEventResult>() {}.type)
        // This language-dependent message is used only by the else branch below.
        val msg = if (CommonUtil.getLanguageCode() == "CN") {
            result.msg
        } else {
            result.msgEn.orEmpty().ifEmpty { result.msg }
        }
        when (result.code) {
            "0000" -> {
                activity.runOnUiThread {
                    convertToActivityItems(result, callback)
                }
            }
            "0004", "4004" -> {
                // Both codes call logout(true) instead of showing msg.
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
        private fun convertToActivityItems(
            result: FavoriteEventResult,
            callback: (List<ArtEventFavoriteListData>) -> Unit
        ) {
            val resultData = result.result
            val items = mutableListOf<ArtEventFavoriteListData>()
            // A null activity list gives an empty list, and the callback still runs with it.
            resultData.activity?.forEach { activityDatum ->
                val startDate = activityDatum.startDate ?: ""
                val endDate = activityDatum.endDate ?: ""
                // The date range appears only when both ends are present. A startDate of "S" and
                // an endDate of "E" give "S~E", while a null or empty end gives "".
                val dateText = if (startDate.isNotEmpty() && endDate.isNotEmpty()) {
                    "$startDate~$endDate"
                } else ""
                // Null text fields become empty strings, type and category pass through unchanged,
                // and isUseable is always true.
                items.add(
                    ArtEventFavoriteListData(
                        id = activityDatum.uid ?: "",
                        title = activityDatum.title ?: "",
                        date = dateText,
                        location = activityDatum.locationName ?: "",
                        image = activityDatum.imageUrl ?: "",
                        isUseable = true,
                        type = activityDatum.type,
                        category = activityDatum.category,
                        used = activityDatum.used ?: ""
                    )
                )
            }
            // Called once with the full list, after every entry has been mapped.
            callback(items)
        }
    }
}
