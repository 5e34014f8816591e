/*
 * Handles the OkHttp reply to an art event detail request for ArtDiscountDetailActivity. Code 0000
 * is parsed into ArtEventDetailResult and handed to the activity on the UI thread through
 * applyDetailResult. Network failure, a non-2xx HTTP status, code 9999 and any other code each
 * show a message dialog. That dialog's button dismisses it and finishes the activity, so the
 * detail page closes on every error path. Raw bodies and error text go to onImageLoaded as
 * strings.
 */
package app.consumer.coupon

import app.config.model.CommonUtil
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dalverix.prec.R
import com.dalverix.prec.network.dataModule.ArtEventDetailResult
import com.dalverix.prec.ui.activity.consumer.ArtDiscountDetailActivity
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * 活動詳情回調類別
 * 處理藝文優惠詳情相關的API回調
 */
class EventDetailCallback(private val activity: ArtDiscountDetailActivity) : Callback {
    
    companion object {
        @JvmStatic
        fun applyDetailResult(activity: ArtDiscountDetailActivity, result: ArtEventDetailResult) {
            // Delegates to the activity's static onDetailResult, which does the rendering.
            ArtDiscountDetailActivity.onDetailResult(activity, result)
        }

        // 網路錯誤後關閉頁面
        @JvmStatic
        fun closeOnNetworkError(activity: ArtDiscountDetailActivity, basic: MaterialDialog, dialogAction: DialogAction) {
            // Each close handler dismisses the dialog and then finishes the detail page. Only the
            // error path that calls it differs.
            basic.dismiss()
            activity.finish()
        }

        // 回應錯誤後關閉頁面
        @JvmStatic
        fun closeOnResponseError(activity: ArtDiscountDetailActivity, basic: MaterialDialog, dialogAction: DialogAction) {
            basic.dismiss()
            activity.finish()
        }

        // 伺服器錯誤後關閉頁面
        @JvmStatic
        fun closeOnServerError(activity: ArtDiscountDetailActivity, basic: MaterialDialog, dialogAction: DialogAction) {
            basic.dismiss()
            activity.finish()
        }

        // 訊息錯誤後關閉頁面
        @JvmStatic
        fun closeOnMessageError(activity: ArtDiscountDetailActivity, basic: MaterialDialog, dialogAction: DialogAction) {
            basic.dismiss()
            activity.finish()
        }
    }
    
    override fun onFailure(call: Call, e: IOException) {
        activity.hideLoading()
        activity.showMessageDialog(activity.getString(R.string.network_error)) { dialog, which ->
            closeOnNetworkError(activity, dialog, which)
        }
        // The request tag and the exception message are passed as a single string.
        ArtDiscountDetailActivity.onImageLoaded(activity, "(requestEventDetail)fail :${e.message}")
    }
    
    override fun onResponse(call: Call, response: Response) {
        activity.hideLoading()
        if (!response.isSuccessful) {
            activity.showMessageDialog(activity.getString(R.string.response_error)) { dialog, which ->
                closeOnResponseError(activity, dialog, which)
            }
            ArtDiscountDetailActivity.onImageLoaded(activity, "(requestEventDetail)response: ${response.body?.string()}")
        } else {
            val bodyText = response.body?.string()
            ArtDiscountDetailActivity.onImageLoaded(activity, "(requestEventDetail)success response: $bodyText")
            val retP = Gson().fromJson<ArtEventDetailResult>(
                bodyText, 
                EventDetailResultToken().type
            )
            // Same language rule: msg for CN, otherwise msgEn unless it is null or empty.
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
                "0000" -> activity.runOnUiThread {
                    applyDetailResult(activity, retP)
                }
                "9999" -> activity.showMessageDialog(activity.getString(R.string.response_error)) { dialog, which ->
                    closeOnServerError(activity, dialog, which)
                }
                else -> activity.showMessageDialog(msg) { dialog, which ->
                    closeOnMessageError(activity, dialog, which)
                }
            }
        }
    }

    /**
     * Token that lets Gson parse the body into ArtEventDetailResult.
     */
    private class EventDetailResultToken : TypeToken<ArtEventDetailResult>()
}
