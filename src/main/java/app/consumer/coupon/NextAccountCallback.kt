/*
 * Handles the reply to the account request from FavoriteActivity and turns its voucher type groups
 * into a list of FavoriteTypeData for the caller. Errors show a message and are logged. A parsed
 * reply is routed by its code string, and only "0000" reaches addVoucherTypes, which runs on the
 * UI thread and hands the list to callback. Codes "4004" and "0004" log the user out.
 */
package app.consumer.coupon

import app.adapter.FavoriteTypeData
import app.config.model.CommonUtil
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dalverix.prec.R
import com.dalverix.prec.network.dataModule.NextAccountResult
import com.dalverix.prec.ui.activity.consumer.FavoriteActivity
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class NextAccountCallback(
    private val activity: FavoriteActivity,
    private val callback: (MutableList<FavoriteTypeData>) -> Unit
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        val msg = activity.getString(R.string.network_error)
        activity.showMessage(msg)
        activity.hideLoading()
        activity.logMessage("(" + "requestMyNextAccount2" + ")fail :" + e.message)
    }

    @Throws(IOException::class)
    override fun onResponse(call: Call, response: Response) {
        activity.hideLoading()
        if (!response.isSuccessful) {
            val msg = activity.getString(R.string.response_error)
            activity.showMessage(msg)
            activity.logMessage(
                "(FavoriteActivity " + "requestMyNextAccount2" + ")response: " + (if (response.body != null) response.body!!
                    .string() else null)
            )
        } else {
            // body?.string() reads the body once, and a null body leaves json null.
            val json = response.body?.string()
            activity.logMessage("(FavoriteActivity requestMyNextAccount2)success response: $json")
            val result: NextAccountResult = Gson().fromJson(json, NextAccountType().type)
            // Outside "CN", msgEn is used only when it is non-null and non-empty; for example,
            // msgEn "" falls back to msg.
            val message =
                if (CommonUtil.getLanguageCode() == "CN") result.msg
                else result.msgEn?.takeIf { it.isNotEmpty() } ?: result.msg

            when (result.code) {
                "9999" -> activity.showMessage(activity.getString(R.string.response_error))
                "0000" -> activity.runOnUiThread {
                    addVoucherTypes(result, callback)
                }
                "4004", "0004" -> activity.logout(true)
                else -> activity.showMessage(message)
            }
        }
    }

    private fun addVoucherTypes(
        myAccountResult: NextAccountResult,
        callback: (MutableList<FavoriteTypeData>) -> Unit
    ) {
        val nextAccount = myAccountResult.result
        val favoriteList = mutableListOf<FavoriteTypeData>()

        val voucherTypeGroups = nextAccount.voucherTypeGroups
        if (voucherTypeGroups != null) {
            // Adds one entry per group, in the reply's order, copying type, typeName and count.
            for (types in voucherTypeGroups) {
                favoriteList.add(
                    FavoriteTypeData(
                        type = types.type,
                        typeName = types.typeName,
                        count = types.count
                    )
                )
            }
        }

        // A null voucherTypeGroups still produces a call, with an empty list.
        callback(favoriteList)
    }

    /**
     * Gives Gson the NextAccountResult type to parse into.
     */
    class NextAccountType : TypeToken<NextAccountResult>()
}
