package com.dalverix.prec.ui.activity

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import app.account.login.LoginCallback2
import app.api.ApiRequests
import com.google.gson.Gson
import com.dalverix.prec.R
import com.dalverix.prec.network.dataModule.LoginData
import com.dalverix.prec.ui.BaseActivity

/**
 * Sign-up step 4: shows the e-mail the account was registered with, then logs the new account in.
 */
class RegisterEmailActivity : BaseActivity() {

    companion object {
        fun writeLog(activity: RegisterEmailActivity, message: String) {
            activity.logMessage(message)
        }
    }

    var account = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register_email)

        account = getPref("userAccount", "")
        findViewById<TextView>(R.id.text_email).text = getPref("userEmail", "")
        findViewById<Button>(R.id.btn_confirm).setOnClickListener { login() }
    }

    // First login with the account and password saved at sign-up step 1
    private fun login() {
        val loginData = LoginData(account, getPref("userPwd", ""), getPref("fcmToken", ""), "C")
        showLoading(this, getString(R.string.login_loading))
        ApiRequests.login(Gson().toJson(loginData), LoginCallback2(this))
    }
}
