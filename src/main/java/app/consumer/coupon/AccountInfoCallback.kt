/*
 * Receives the result of an account-info HTTP request and fills the personal-info screen with it.
 * A network failure or a non-success status hides the loading indicator and shows generic error
 * text. A successful body is parsed with Gson, a message is picked by language, and the result
 * code decides between filling the form, logging out or showing a message. fillConsumerInfo runs
 * on the UI thread and writes both the views and activity fields such as idCard, checkIdCard,
 * name, birthday, liveCity and liveDistrict.
 */
package app.consumer.coupon

import android.widget.EditText
import android.widget.TextView
import app.config.model.CommonUtil
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dalverix.prec.R
import com.dalverix.prec.network.dataModule.ConsumerInfoResult
import com.dalverix.prec.ui.activity.consumer.FeedBackPersonalInfoActivity
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class AccountInfoCallback(private val activity: FeedBackPersonalInfoActivity) : Callback {

    /**
     * Named TypeToken subclass so Gson receives the full ConsumerInfoResult type at runtime.
     */
    class ConsumerInfoTypeToken : TypeToken<ConsumerInfoResult>()

    override fun onFailure(call: Call, e: IOException) {
        with(activity) {
            hideLoading()
            val message = getString(R.string.network_error)
            showMessage(message)
            logMessage("(getAccountInfo)fail :" + e.message)
        }
    }

    @Throws(IOException::class)
    override fun onResponse(call: Call, response: Response) {
        with(activity) {
            hideLoading()
            if (!response.isSuccessful) {
                val message = getString(R.string.response_error)
                showMessage(message)
                // An OkHttp body can be read only once, so each branch reads it in exactly one
                // place.
                logMessage("(getAccountInfo)response: " + response.body?.string())
            } else {
                val responseString = response.body?.string()
                logMessage("(getAccountInfo)success response: $responseString")

                val result = Gson().fromJson<ConsumerInfoResult>(responseString, ConsumerInfoTypeToken().type)

                // With language code CN the msg text is used; otherwise msgEn is used, falling
                // back to msg when msgEn is null or empty.
                val message = if (CommonUtil.languageCode == "CN") {
                    result.msg
                } else {
                    if (result.msgEn.isNullOrEmpty()) {
                        result.msg
                    } else {
                        result.msgEn
                    }
                }
                when (result.code) {
                    "0000" -> {
                        // fillConsumerInfo changes views, so it is posted to the UI thread rather
                        // than run directly inside this callback.
                        runOnUiThread{fillConsumerInfo(result, this)}
                    }

                    "0004", "4004" -> {
                        logout(true)
                    }

                    "9999" -> {
                        // Code 9999 shows the generic response_error text instead of the server
                        // message.
                        message.let{showMessage(getString(R.string.response_error))}
                    }

                    else -> {
                        message.let{showMessage(it)}
                    }
                }
            }
        }
    }

    companion object {
        fun fillConsumerInfo(result: ConsumerInfoResult, activity: FeedBackPersonalInfoActivity) {
            with(activity) {
                // An empty identity sets checkIdCard, so the ID still has to be entered; a stored
                // one is shown masked as a hint in a disabled field and clears checkIdCard.
                if (result.result.consumer.identity.isNullOrEmpty()) {
                    checkIdCard = true
                } else {
                    idCard = result.result.consumer.identity
                    // Only an ID of exactly 10 characters is also copied into authToken.
                    if (idCard.length == 10) {
                        authToken = idCard
                    }

                    findViewById<EditText>(R.id.idCard).hint = maskMiddle(idCard, 4, 3)
                    findViewById<EditText>(R.id.idCard).isEnabled = false
                    checkIdCard = false
                }
                name = if (result.result.consumer.name.isNullOrEmpty()) {
                                    ""
                                } else {
                                    result.result.consumer.name
                                }
                // The form shows the masked name, while name keeps the full value.
                maskedName = maskMiddle(name, 1, 0)
                findViewById<EditText>(R.id.name).setText(maskedName)

                // Falls back to the username when no mobile number is stored.
                val phone = if (result.result.consumer.mobile.isNullOrEmpty()) {
                    result.result.consumer.username
                } else {
                    result.result.consumer.mobile
                }
                findViewById<EditText>(R.id.phone).hint = maskMiddle(phone, 4, 3)
                if (!result.result.consumer.birthday.isNullOrEmpty()) {
                    findViewById<TextView>(R.id.birthday).text = result.result.consumer.birthday
                    val indexOfDate = result.result.consumer.birthday.indexOf("/")
                    if (indexOfDate > 0) {
                        birthday = result.result.consumer.birthday
                        maskedBirthday = result.result.consumer.birthday.substring(0, indexOfDate + 1) + "**"
                        findViewById<TextView>(R.id.birthday).text = maskedBirthday
                    }
                }
                // An empty city or district leaves the view text unset, shows a prompt hint and
                // stores an empty string in the field.
                if (result.result.consumer.city.isNullOrEmpty()) {
                    liveCity = ""
                    findViewById<TextView>(R.id.text_live_city).hint = getString(R.string.please_select_city)
                } else {
                    liveCity = result.result.consumer.city
                    findViewById<TextView>(R.id.text_live_city).text = result.result.consumer.city
                }
                if (result.result.consumer.area.isNullOrEmpty()) {
                    liveDistrict = ""
                    findViewById<TextView>(R.id.text_live_dist).hint = getString(R.string.please_select_district)
                } else {
                    liveDistrict = result.result.consumer.area
                    findViewById<TextView>(R.id.text_live_dist).text = result.result.consumer.area
                }
                val email = if (result.result.consumer.email.isNullOrEmpty()) {
                    ""
                } else {
                    result.result.consumer.email
                }
                findViewById<EditText>(R.id.email).setText(email)
            }
        }
    }
}
