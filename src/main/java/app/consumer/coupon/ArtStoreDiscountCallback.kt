/*
 * Loads a store's discount events and either hands them to a caller-supplied consumer or ends the
 * screen. A failure, a non-2xx reply, code "9999" or an unknown code each opens a message dialog
 * whose handler dismisses it and finishes ArtStoreDiscountActivity. Session codes "0004" and
 * "4004" log out instead. On code "0000", collectCoupons runs on the UI thread: it turns the
 * reply's events into display rows, updates the activity's eFun button and TWQR store fields, then
 * calls the consumer. Message text uses the same Chinese or English choice by language code,
 * falling back to msg.
 */
package app.consumer.coupon

import android.view.View
import android.widget.Button
import android.widget.TextView
import app.adapter.ArtEventFavoriteListData
import app.config.model.CommonUtil
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dalverix.prec.R
import com.dalverix.prec.network.dataModule.FavoriteEventResult
import com.dalverix.prec.network.dataModule.StoreQRCodeInfo
import com.dalverix.prec.ui.activity.consumer.ArtStoreDiscountActivity
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

/**
 * callback receives the converted rows once for each "0000" reply, after the activity's store
 * fields have been set.
 */
class ArtStoreDiscountCallback(
    private val activity: ArtStoreDiscountActivity,
    private val callback: (List<ArtEventFavoriteListData>) -> Unit
) : Callback {

    /**
     * Subclassing TypeToken keeps the generic type FavoriteEventResult readable at runtime, so
     * Gson knows what to build.
     */
    private class FavoriteEventTypeToken : TypeToken<FavoriteEventResult>()

    override fun onFailure(call: Call, e: IOException) {
        /**
         * Cleared first, so the loading indicator is gone before the closing dialog appears.
         */
        activity.hideLoading()
        activity.showMessageDialog(
            activity.getString(R.string.network_error)
        ) { dialog, which -> onOkClick(activity, dialog, which) }
        ArtStoreDiscountActivity.logMessage(activity, "(requestStoreDiscountEvent)fail :${e.message}")
    }

    override fun onResponse(call: Call, response: Response) {
        activity.hideLoading()
        if (!response.isSuccessful) {
            activity.showMessageDialog(
                activity.getString(R.string.response_error)
            ) { dialog, which -> onCancelClick(activity, dialog, which) }
            ArtStoreDiscountActivity.logMessage(activity, "(requestStoreDiscountEvent)response: ${response.body?.string()}")
        } else {
            // The body is read once into a string, because an OkHttp body can be consumed only
            // once; the log and Gson share it.
            val strResponse = response.body?.string()
            ArtStoreDiscountActivity.logMessage(activity, "(requestStoreDiscountEvent)success response: $strResponse")

            val favoriteEvent: FavoriteEventResult = Gson().fromJson(strResponse, FavoriteEventTypeToken().type)
            // For "CN" msg is shown; any other language shows msgEn, or msg when msgEn is null or
            // empty.
            val msg = if (CommonUtil.getLanguageCode() == "CN") favoriteEvent.msg else if (favoriteEvent.msgEn.isNullOrEmpty()) favoriteEvent.msg else favoriteEvent.msgEn

            when (favoriteEvent.code) {
                "0000" -> activity.runOnUiThread {
                    collectCoupons(favoriteEvent, activity, callback) }

                "0004", "4004" -> activity.logout(true)

                "9999" -> activity.showMessageDialog(
                        activity.getString(R.string.response_error)
                    ) { dialog, which -> onErrorDismiss(activity, dialog, which) }

                else -> activity.showMessageDialog(msg) { dialog, which -> onDefaultDismiss(activity, dialog, which) }
            }
        }
    }

    /**
     * Every dialog handler here dismisses the dialog and then finishes the activity, so any error
     * dialog ends the screen once its button is pressed.
     */
    companion object {
        private fun onOkClick(activity: ArtStoreDiscountActivity, dialog: MaterialDialog, which: DialogAction) {
            dialog.dismiss()
            activity.finish()
        }

        private fun onCancelClick(activity: ArtStoreDiscountActivity, dialog: MaterialDialog, which: DialogAction) {
            dialog.dismiss()
            activity.finish()
        }

        private fun onErrorDismiss(activity: ArtStoreDiscountActivity, dialog: MaterialDialog, which: DialogAction) {
            dialog.dismiss()
            activity.finish()
        }

        private fun onDefaultDismiss(activity: ArtStoreDiscountActivity, dialog: MaterialDialog, which: DialogAction) {
            dialog.dismiss()
            activity.finish()
        }

        private fun collectCoupons(favoriteEvent: FavoriteEventResult, activity: ArtStoreDiscountActivity, callback: (List<ArtEventFavoriteListData>) -> Unit) {
            val result: FavoriteEventResult.Result = favoriteEvent.result
            val artEventFavoriteList = mutableListOf<ArtEventFavoriteListData>()

            // A null activity list yields no rows, and the consumer is still called with an empty
            // list.
            result.activity?.forEach {
                val startData = it.startDate ?: ""
                val endData = it.endDate ?: ""
                // A range is shown only when both dates are present: start "S" and end "E" give
                // "S~E", while a null or empty end gives "".
                val hasDate = !(startData.isEmpty() || endData.isEmpty())
                artEventFavoriteList.add(
                    ArtEventFavoriteListData(
                        it.uid ?: "",
                        it.title ?: "",
                        if (hasDate) "$startData~$endData" else "",
                        it.locationName ?: "",
                        it.imageUrl ?: "",
                        true,
                        it.type,
                        it.category,
                        it.used ?: ""
                    )
                )
            }

            // Only the exact value "Y" shows the eFun button; any other value leaves its
            // visibility as it was.
            if (result.isEfun == "Y") {
                activity.findViewById<Button>(R.id.btn_use_eFun).visibility = View.VISIBLE
            }

            // For TWQR, the reply's store replaces the activity's store details: the name is shown
            // on screen, and the id and name are kept both as an object and as JSON.
            if (activity.isTwqr) {
                activity.runOnUiThread { showStoreName(activity, result) }
                // storeId must be a decimal integer string, because toInt throws
                // NumberFormatException for anything else, such as "" or "12a".
                activity.storeQrCodeInfo = StoreQRCodeInfo(result.storeId.toInt(), result.storeName, "")
                activity.storeInfo = Gson().toJson(activity.storeQrCodeInfo)
            }

            // Called last, so the consumer already sees the updated storeQrCodeInfo and storeInfo.
            callback(artEventFavoriteList)
        }

        private fun showStoreName(activity: ArtStoreDiscountActivity, favoriteEvent: FavoriteEventResult.Result) {
            activity.findViewById<TextView>(R.id.store_name).text = favoriteEvent.storeName
        }
    }
}
