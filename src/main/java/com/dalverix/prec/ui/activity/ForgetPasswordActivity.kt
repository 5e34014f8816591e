/*
 * Forgot-password form. The account field gets an AccountUppercaseWatcher. Send validates, in
 * order, account presence, e-mail presence and e-mail format, and shows the first failing message.
 * When all checks pass, ServiceTextActivity opens on the reset URL with forgetPassword=true and
 * the trimmed account and e-mail as extras, and this screen finishes.
 */
package com.dalverix.prec.ui.activity

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import app.account.login.AccountUppercaseWatcher
import app.config.AppConfig
import app.config.model.CommonUtil
import com.dalverix.prec.R
import com.dalverix.prec.ui.BaseActivity

/**
 * Forgotten password: the account and its e-mail are posted to the reset page.
 */
class ForgetPasswordActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forget_password)

        findViewById<EditText>(R.id.password_forget_account).addTextChangedListener(AccountUppercaseWatcher(this))
        findViewById<ImageView>(R.id.header_back).setOnClickListener { finish() }
        findViewById<Button>(R.id.btn_send).setOnClickListener { onSendClick() }
    }

    private fun onSendClick() {
        // Both values are trimmed, so input made only of spaces counts as empty.
        val account = findViewById<EditText>(R.id.password_forget_account).text.toString().trim()
        val email = findViewById<EditText>(R.id.forget_email).text.toString().trim()
        // Checking stops at the first failure: an empty account together with a malformed e-mail
        // shows only the empty-account message.
        when {
            account.isEmpty() -> showMessage(getString(R.string.login_account_empty))
            email.isEmpty() -> showMessage(getString(R.string.email_empty))
            !CommonUtil.isValidEmail(email) -> showMessage(getString(R.string.email_error))
            else -> {
                val intent = Intent(this, ServiceTextActivity::class.java)
                intent.putExtra("infoUrl", AppConfig.getResetPasswordUrl())
                intent.putExtra("forgetPassword", true)
                intent.putExtra("efunAccount", account)
                intent.putExtra("efunEmail", email)
                startActivityAndFinish(intent)
            }
        }
    }
}
