/*
 * Receives the OkHttp response to the consumer coupon-use request made by UseCouponActivity. Each
 * path first hides the loading indicator. Network failures and non-2xx statuses show a generic
 * error, write a log entry and report an exception through the activity. A successful body is
 * parsed with Gson into PositiveScanResult, a display message is chosen by language, and the
 * response code picks the reaction. Code 1000 replaces the whole activity layout with the result
 * screen and rebinds its buttons, posted to the UI thread through runOnUiThread.
 */
package app.consumer.coupon

import android.annotation.SuppressLint
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dalverix.prec.R
import com.dalverix.prec.network.dataModule.PositiveScanResult
import com.dalverix.prec.ui.activity.consumer.UseCouponActivity
import app.config.model.CommonUtil
import okhttp3.Callback
import java.io.IOException

class UseCouponCallback(val activity: UseCouponActivity): Callback {

    /**
     * OkHttp calls this for I/O-level failures such as connection errors or timeouts, not for HTTP
     * error statuses.
     */
    override fun onFailure(call: okhttp3.Call, e: IOException) {
        activity.hideLoading()
        activity.showMessage(activity.getString(R.string.network_error))
        UseCouponActivity.writeLog(activity, "(useCouponByConsumer)fail :${e.message}")
        activity.logException(e, "正掃 fail")
    }

    override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
        activity.hideLoading()
        if (!response.isSuccessful) {
            // The body can be consumed only once, so it is read into rs and that string is reused
            // for the log and the exception report.
            val rs = response.body?.string()
            activity.showMessage(activity.getString(R.string.response_error))
            UseCouponActivity.writeLog(activity, "(useCouponByConsumer)response: $rs")
            activity.logException(Exception("正掃"), "response: $rs")
        } else {
            val rs = response.body?.string()
            UseCouponActivity.writeLog(activity, "(useCouponByConsumer)success response: $rs")
            val type = object : TypeToken<PositiveScanResult>() {}.type
            val result = Gson().fromJson<PositiveScanResult>(rs, type)
            // Example: with language code "EN" and an empty msgEn, the null-or-empty check falls
            // back to msg; "CN" always uses msg.
            val message = if (CommonUtil.getLanguageCode() == "CN")
                result.msg
            else {
                if (result.msgEn.isNullOrEmpty()) result.msg
                else result.msgEn
            }
            when (result.code) {
                "1000" -> {
                    activity.runOnUiThread {
                        showUseResult(activity, result)
                    }
                }
                "1001", "3201" -> {
                    // Codes 1001 and 3201 show the message in a dialog that closes from its
                    // button, instead of through showMessage.
                    activity.showMessageDialog(message) { dialog, _ ->
                        dialog.dismiss()
                    }
                }
                "9999" -> {
                    // For 9999 the server's message is ignored and the generic response-error
                    // string is shown.
                    activity.showMessage(activity.getString(R.string.response_error))
                }
                "3203" -> {
                    activity.showMessage(message)
                }
                "3204" -> {
                    activity.showMessage(message)
                }
                "3205" -> {
                    activity.showMessage(message)
                }
                else -> { //其他顯示錯誤訊息
                    activity.showMessage(message)
                }
            }
        }
    }

    companion object {
        @SuppressLint("SetTextI18n")
        private fun showUseResult(activity: UseCouponActivity, result: PositiveScanResult) {
            val cpValue : Int = result.result.amount
            val name : String = activity.storeInfo.storeName
            val date : String = result.result.datetime

            activity.setContentView(R.layout.activity_coupon_use_result)
            activity.resultReceived = true
            val img = activity.findViewById(R.id.coupon_finish_img) as ImageView

            val block1 = activity.getDrawable(R.drawable.success_block_1)
            val block2 = activity.getDrawable(R.drawable.success_block_2)

            activity.setThemeImage(block1, block2, img)

            (activity.findViewById(R.id.coupon_finish_coupon) as TextView).text = cpValue.toString()
            (activity.findViewById(R.id.money_text_store_name) as TextView).text = name
            (activity.findViewById(R.id.money_text_date) as TextView).text = date

            activity.findViewById<ImageView>(R.id.close_black)        .setOnClickListener { activity.onCloseClick(it) }

            activity.findViewById<Button>(R.id.btn_home)           .setOnClickListener { activity.onHomeClick(it) }
            activity.findViewById<Button>(R.id.btn_record)         .setOnClickListener { activity.onRecordClick(it) }
            activity.findViewById<Button>(R.id.btn_share)          .setOnClickListener { activity.onShareClick(it) }
            activity.findViewById<Button>(R.id.btn_copy)           .setOnClickListener { activity.onCopyClick(it) }
            activity.findViewById<Button>(R.id.btn_retry)          .setOnClickListener { activity.onRetryClick(it) }
            activity.findViewById<Button>(R.id.btn_done)           .setOnClickListener { activity.onDoneClick(it) }
        }
    }
}
