/*
 * SMS verification step. The account comes from the userAccount extra, or from the stored
 * preference when the extra is absent. It is displayed, and a code is requested at once through
 * postJsonOnlyK. A 0000 reply starts ResendCountdownTimer for the reply's validTime with the
 * resend link disabled. The companion's enableResend restores the link, and cancelTimer stops and
 * drops the timer, including on destroy. The typed codes go to OtpInputListener and
 * SecondAccountInputListener, and the second field is hidden for new accounts.
 */
package com.dalverix.prec.ui.activity

import android.os.Bundle
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.account.login.CheckAccountCallback2
import app.account.login.OtpInputListener
import app.account.login.ResendCountdownTimer
import app.account.login.SecondAccountInputListener
import app.api.ApiRequests
import app.config.model.CommonUtil
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dalverix.prec.R
import com.dalverix.prec.network.dataModule.ConsumerCheckAccountData
import com.dalverix.prec.network.dataModule.ConsumerSendPhoneData
import com.dalverix.prec.network.dataModule.ConsumerSendPhoneResult
import com.dalverix.prec.ui.BaseActivity
import com.wynsbin.vciv.VerificationCodeInputView
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

/**
 * Sign-up step 2: the SMS code sent to the new account's mobile number.
 */
class RegisterSMSActivity : BaseActivity() {

    companion object {
        fun logResponse(activity: RegisterSMSActivity, message: String) {
            activity.logMessage(message)
        }

        /**
         * The safe call skips cancel when there is no timer, and nulling the reference stops later
         * calls from acting on a finished one.
         */
        fun cancelTimer(activity: RegisterSMSActivity) {
            activity.countdownTimer?.cancel()
            activity.countdownTimer = null
        }

        // The resend link becomes tappable again
        fun enableResend(activity: RegisterSMSActivity) {
            // The underline spans from 0 to the full text length with no flags, so the whole label
            // is underlined.
            val text = SpannableString(activity.getString(R.string.resend_sms))
            text.setSpan(UnderlineSpan(), 0, text.length, 0)
            val resend = activity.findViewById<TextView>(R.id.btn_not_receive)
            resend.text = text
            resend.setTextColor(ContextCompat.getColor(activity, R.color.prec_blue))
            resend.isEnabled = true
        }
    }

    var account = ""
    var pendingCode = ""
    var phoneNumber = ""
    /**
     * Seeded with the full valid time each time startCountdown runs.
     */
    var secondsRemaining = 0
    private var countdownTimer: ResendCountdownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register_sms)

        // The extra takes precedence; the stored userAccount is used only when the intent has
        // none.
        account = intent.getStringExtra("userAccount") ?: getPref("userAccount", "")
        findViewById<TextView>(R.id.text_phone).text = account
        findViewById<VerificationCodeInputView>(R.id.otp_code).setOnInputListener(OtpInputListener(this))
        val phoneCode = findViewById<VerificationCodeInputView>(R.id.phone_code)
        phoneCode.setOnInputListener(SecondAccountInputListener(this))
        // newAccount defaults to true, so the second code field shows only when the caller passes
        // false.
        phoneCode.visibility = if (intent.getBooleanExtra("newAccount", true)) View.GONE else View.VISIBLE
        findViewById<TextView>(R.id.btn_not_receive).setOnClickListener { onResendClick() }

        requestSmsCode()
    }

    override fun onDestroy() {
        // Cancelled before super.onDestroy so no countdown keeps running for a destroyed activity.
        cancelTimer(this)
        super.onDestroy()
    }

    // Resending checks the account again; CheckAccountCallback2 then asks for a new code
    private fun onResendClick() {
        val json = Gson().toJson(ConsumerCheckAccountData(account, "C"))
        showLoading(this, getString(R.string.loading))
        ApiRequests.checkAccount(json, CheckAccountCallback2(this))
    }

    fun requestSmsCode() {
        val json = Gson().toJson(ConsumerSendPhoneData(account, getPref("fcmToken", "")))
        showLoading(this, getString(R.string.loading))
        // OkHttp calls these methods on a background thread. Only the 0000 branch moves to the UI
        // thread with runOnUiThread; hideLoading and showMessage are called from here as they are.
        ApiRequests.postJsonOnlyK(json, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                hideLoading()
                showMessage(getString(R.string.network_error))
                logResponse(this@RegisterSMSActivity, "(sendPhoneVeri)fail :" + e.message)
            }

            override fun onResponse(call: Call, response: Response) {
                hideLoading()
                // Any non-2xx status ends here with the generic error, and its body is only
                // logged.
                if (!response.isSuccessful) {
                    showMessage(getString(R.string.response_error))
                    logResponse(this@RegisterSMSActivity, "(sendPhoneVeri)response: " + response.body?.string())
                    return
                }
                // The body is read once and reused for both logging and parsing, because string()
                // consumes the stream.
                val body = response.body?.string()
                logResponse(this@RegisterSMSActivity, "(sendPhoneVeri)success response: $body")
                val result = Gson().fromJson<ConsumerSendPhoneResult>(body, object : TypeToken<ConsumerSendPhoneResult>() {}.type)
                // Language CN always uses msg. Any other language uses msgEn, and falls back to
                // msg when msgEn is null or empty.
                val message = if (CommonUtil.getLanguageCode() == "CN") result.msg
                else if (result.msgEn.isNullOrEmpty()) result.msg else result.msgEn!!
                // 0000 starts the countdown, 9999 shows the generic response error, and any other
                // code shows the server's message.
                when (result.code) {
                    "0000" -> runOnUiThread { startCountdown(result.validTime) }
                    "9999" -> showMessage(getString(R.string.response_error))
                    else -> showMessage(message)
                }
            }
        })
    }

    // Counts the code's valid time down on btn_not_receive; resending waits until it ends
    private fun startCountdown(seconds: Int) {
        // Cancelling first keeps at most one timer, so a repeated 0000 reply restarts the
        // countdown instead of running two.
        cancelTimer(this)
        // The link stays unusable until enableResend turns it back on.
        findViewById<TextView>(R.id.btn_not_receive).isEnabled = false
        secondsRemaining = seconds
        // Seconds become milliseconds with one-second ticks; a validTime of 300 gives 300000 ms
        // counted in 1000 ms steps.
        countdownTimer = ResendCountdownTimer(this, seconds * 1000L, 1000L)
        countdownTimer?.start()
    }
}
