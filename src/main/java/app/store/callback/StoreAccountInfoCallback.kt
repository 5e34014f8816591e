/*
 * Handles the OkHttp reply to the store account info request for StoreAccountInfoActivity. Every
 * outcome first hides the loading indicator. Failures and non-2xx replies show a generic error,
 * while a 2xx body is parsed into StoreInfoResult and routed by its code field. On success the
 * store fields are copied into activity properties, then showStoreInfo fills the form hints on the
 * UI thread, since OkHttp calls back on a worker thread. It also sets the bank code, resets the
 * password fields and starts the map when both coordinates are positive.
 */
package app.store.callback

import android.text.method.PasswordTransformationMethod
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.config.model.CommonUtil
import com.google.gson.Gson
import com.dalverix.prec.R
import com.dalverix.prec.network.dataModule.StoreInfoResult
import com.dalverix.prec.ui.activity.store.StoreAccountInfoActivity
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class StoreAccountInfoCallback(val activity: StoreAccountInfoActivity) : Callback {

    /**
     * Called when no response arrived, such as a timeout or lost connection; the exception text
     * goes only to the log.
     */
    override fun onFailure(call: Call, e: IOException) {
        activity.hideLoading()
        activity.showMessage(activity.getString(R.string.network_error))
        activity.logMessage("(getAccountInfo)fail :" + e.message)
    }

    override fun onResponse(call: Call, response: Response) {
        activity.hideLoading()

        // A non-2xx status is not parsed. The body is read only for the log, because an OkHttp
        // body can be consumed just once.
        if (!response.isSuccessful) {
            activity.showMessage(activity.getString(R.string.response_error))
            activity.logMessage("(getAccountInfo)response: " + response.body?.string())
        } else {
            val responseValue = response.body?.string()
            activity.logMessage("(getAccountInfo)success response: $responseValue")
            val getStoreInfoResp = Gson().fromJson<StoreInfoResult>(responseValue, StoreInfoTypeToken().type)
            // With languageCode "CN" the msg field is used; otherwise msgEn is used, falling back
            // to msg when msgEn is null or empty.
            val message = if (CommonUtil.languageCode == "CN") getStoreInfoResp.msg else
                if (getStoreInfoResp.msgEn.isNullOrEmpty()) getStoreInfoResp.msg else getStoreInfoResp.msgEn

            // Codes 0004 and 4004 both log out, 9999 shows the generic response error, and any
            // unlisted code shows the chosen server message.
            when (getStoreInfoResp.code) {
                "0000" -> {
                    val storeInfoResult = getStoreInfoResp.result
                    val store = storeInfoResult.store
                    activity.apply {
                        val sAdd = store.address ?: ""
                        storeId = store.status ?: "-1"
                        storeName = store.culName ?: ""
                        storePhone = store.mobile ?: ""
                        storeAddress = store.city ?: ""
                        storeEmail = store.area ?: ""
                        markerTitle = store.culName ?: ""
                        // The parts are joined with no separators, so city "A", area "B" and
                        // address "C" give the snippet "ABC".
                        markerSnippet = "" + (store.city ?: "") + (store.area ?: "") + sAdd

                        runOnUiThread { showStoreInfo(this, store) }
                    }
                }
                "0004" -> activity.logout(true)
                "4004" -> activity.logout(true)
                "9999" -> activity.showMessage(activity.getString(R.string.response_error))
                else -> activity.showMessage(message)
            }
        }
    }

    private fun showStoreInfo(activity: StoreAccountInfoActivity, info: StoreInfoResult.StoreInfo) {
        activity.apply {
            findViewById<TextView>(R.id.account).hint = info.username
            findViewById<EditText>(R.id.store_name).hint = info.culName
            findViewById<TextView>(R.id.id_card).hint = info.identity
            findViewById<EditText>(R.id.store_phone).hint = info.mobile

            findViewById<TextView>(R.id.text_live_city).hint = info.city
            findViewById<TextView>(R.id.text_live_dist).hint = info.area
            findViewById<EditText>(R.id.store_address).hint = info.address

            bankCode = info.bankAchCode ?: ""
            // Looks the code up in the activity's bankNames map; a missing or empty name becomes
            // an empty string.
            val bankName = if (bankNames[info.bankAchCode].isNullOrEmpty()) "" else bankNames[info.bankAchCode]

            findViewById<TextView>(R.id.store_bank_code).hint =
                    if (!info.bankAchCode.isNullOrEmpty()) "${info.bankAchCode?.substring(0, 3)} $bankName" else ""

            findViewById<EditText>(R.id.store_bank_account).hint = info.bankAccount
            findViewById<EditText>(R.id.store_bank_name).hint = info.bankAccountName
            findViewById<TextView>(R.id.website).hint = info.website ?: ""
            findViewById<TextView>(R.id.website_fb).hint = info.fb ?: ""

            // A null coordinate counts as -1.0, so the map starts only when both values are
            // non-null and above zero; a latitude of 0.0 skips it.
            if ((info.latitude ?: -1.0) > 0 && (info.longitude ?: -1.0) > 0) {
                latitude = info.latitude!!
                longitude = info.longitude!!
                initMap()
            }

            // Both password inputs are cleared and set back to masked mode each time the info is
            // shown.
            findViewById<EditText>(R.id.password).setText("")
            findViewById<EditText>(R.id.password_again).setText("")

            findViewById<EditText>(R.id.password).transformationMethod = PasswordTransformationMethod.getInstance()
            findViewById<ImageView>(R.id.password_eye).setImageDrawable(ContextCompat.getDrawable(activity, 2131165401))
            findViewById<EditText>(R.id.password_again).transformationMethod = PasswordTransformationMethod.getInstance()
            findViewById<ImageView>(R.id.password_again_eye).setImageDrawable(ContextCompat.getDrawable(activity, 2131165401))
        }
    }
}
