/*
 * Fills the StoreSalesRecordActivity list from the reply to a coupon consumption detail request.
 * Failures and non-2xx replies only show an error and log; neither calls hideLoading. A 2xx body
 * is parsed into StoreCouponConsumeResult, and code 0000 posts populateRecords to the UI thread,
 * which sorts the results into activity.coupons and binds a new StoreSalesAdapter.
 */
package app.store.callback

import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.StoreSalesAdapter
import app.adapter.StoreSalesRecord
import app.config.model.CommonUtil
import com.dalverix.prec.R
import com.dalverix.prec.network.dataModule.StoreCouponConsumeResult
import com.dalverix.prec.ui.activity.store.StoreSalesRecordActivity
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class SalesRecordCallback(
    private val activity: StoreSalesRecordActivity
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        val msg = activity.getString(R.string.network_error)
        activity.showMessage(msg)
        activity.logDebug("(getStoreCouponDetail)fail :" + e.message)
    }

    override fun onResponse(call: Call, response: Response) {
        if (!response.isSuccessful) {
            val msg = activity.getString(R.string.response_error)
            activity.showMessage(msg)
            // The body is read inside the log call itself, after the message has already been
            // shown.
            activity.logDebug("(getStoreCouponDetail)response: ${response.body?.string()}")
            return
        }

        val body = response.body?.string()
        activity.logDebug("(getStoreCouponDetail)success response: $body")
        val res = Gson().fromJson<StoreCouponConsumeResult>(body, CouponConsumeResultType().type)

        val message = if (CommonUtil.languageCode == "CN") res.msg
        else res.msgEn?.takeIf { it.isNotEmpty() } ?: res.msg

        // Codes 0004 and 4004 both call logout(true); 9999 shows the local response_error string;
        // any other code shows the localized message, or an empty string when it is null.
        when (res.code) {
            "0000" -> {
                activity.runOnUiThread {
                    populateRecords(activity, res)
                }
            }
            "0004", "4004" -> activity.logout(true)
            "9999" -> activity.showMessage(activity.getString(R.string.response_error))
            else -> activity.showMessage(message ?: "")
        }
    }

    companion object {
        /**
         * Replaces activity.coupons and sets a new layout manager and adapter on each call, so a
         * repeated successful reply redraws the list instead of appending to it; the update time
         * and total income shown come from the activity, not from this response.
         */
        private fun populateRecords(activity: StoreSalesRecordActivity, response: StoreCouponConsumeResult) {
            // Newest consume time first
            activity.coupons = response.result.sortedWith {
                    // Arguments are swapped so a larger consumeTime sorts first, e.g. 9 before 5;
                    // compareValues treats null as smallest, so a null consumeTime sorts last.
                    o1: StoreCouponConsumeResult.Result?, o2: StoreCouponConsumeResult.Result? -> compareValues(o2!!.consumeTime, o1!!.consumeTime)
            }

            val storeUpdateTime = activity.findViewById<TextView>(R.id.update_time)
            storeUpdateTime.text = activity.updateTime

            val totalIncome = activity.findViewById<TextView>(R.id.total_income)
            totalIncome.text = activity.totalIncome

            val layoutManager = LinearLayoutManager(activity)
            layoutManager.orientation = LinearLayoutManager.VERTICAL
            val recyclerView = activity.findViewById<RecyclerView>(R.id.recycler_store_recode)
            recyclerView.layoutManager = layoutManager

            val adapterData = ArrayList<StoreSalesRecord>()
            // Each record maps consumeTime, amount as text, price as text or "0" when null,
            // comment or "" when null or empty, and username, in that order, into
            // StoreSalesRecord.
            activity.coupons?.forEach {
                val orderId = it.consumeTime
                val price = it.amount.toString()
                val countNumber = it.price?.toString() ?: "0"
                val couponCode = if (it.comment.isNullOrEmpty()) "" else it.comment
                val couponName = it.username
                adapterData.add(StoreSalesRecord(orderId, price, countNumber, couponCode, couponName))
            }

            val storeSalesAdapter = StoreSalesAdapter(adapterData)
            recyclerView.adapter = storeSalesAdapter
        }
    }

    private class CouponConsumeResultType : TypeToken<StoreCouponConsumeResult>() {}
}
