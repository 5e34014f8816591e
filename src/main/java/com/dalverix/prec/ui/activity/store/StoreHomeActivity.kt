/*
 * Home screen for store accounts: it sets the footer icon, wires the zones and footer buttons to
 * handlers, subscribes to a messaging topic and requests the server config behind a loading
 * indicator. The subscription and the config request both start in onCreate and finish
 * asynchronously in callbacks. onTopicSubscribed only logs the outcome, while the config callback
 * hides the loading indicator and may force an update. Most navigation handlers set
 * FLAG_ACTIVITY_CLEAR_TOP, so if the target is already in the task, the activities above it are
 * cleared instead of a second copy being stacked.
 */
package com.dalverix.prec.ui.activity.store

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout

import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import com.dalverix.prec.R
import com.dalverix.prec.network.dataModule.ServerConfigResult
import com.dalverix.prec.ui.BaseActivity
import com.dalverix.prec.ui.activity.consumer.ArtEventMapActivity

import app.config.AppConfig

class StoreHomeActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_store_home)

        val footCouponActive = getDrawable(R.drawable.ic_footer_code_active)
        val footCoupon = getDrawable(R.drawable.ic_footer_code)

        val imageView = findViewById<ImageView>(R.id.image_foot_coupon)

        setThemeImage(footCouponActive, footCoupon, imageView)

        findViewById<LinearLayout>(R.id.store_income_zone).setOnClickListener(::onIncomeZoneClicked)
        findViewById<LinearLayout>(R.id.store_discount_zone).setOnClickListener(::onPromotionClicked)
        findViewById<ImageView>(R.id.header_menu).setOnClickListener(::onHeaderMenuClicked)
        findViewById<Button>(R.id.foot_message).setOnClickListener(::onMessageClicked)
        findViewById<Button>(R.id.foot_QRCode).setOnClickListener(::onQRCodeClicked)
        findViewById<Button>(R.id.foot_map).setOnClickListener(::onMapClicked)
        findViewById<Button>(R.id.foot_account_info).setOnClickListener(::onAccountInfoClicked)

        // Runs on each onCreate; the Task's completion is passed to onTopicSubscribed, which only
        // logs success or failure and does not retry.
        FirebaseMessaging
            .getInstance()
            .subscribeToTopic("gofunStore")
            .addOnCompleteListener(::onTopicSubscribed)

        showLoading(this@StoreHomeActivity, getString(R.string.loading))
        // The callback accepts a nullable result, so a null result or null inner result makes the
        // forceUpdate check false and leaves the screen usable; hideLoading runs in every case.
        requestConfig(
            1,
            callback = (fun(serverConfigResult: ServerConfigResult?){
                hideLoading()
                // Only the exact string "Y" triggers the dialog; "y", "N" or null all skip it.
                if (serverConfigResult?.result?.forceUpdate == "Y") {
                    this@StoreHomeActivity.showMessageDialog(
                        getString(R.string.force_update, getString(R.string.app_name))
                    ) { dialog, _ ->
                        dialog.dismiss()

                        val intent = Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=com.dalverix.prec")
                        )

                        // If no app handles the market scheme, startActivity throws and the catch
                        // retries the same intent through a chooser with an empty title.
                        try {
                            startActivity(intent)
                        } catch (e: Exception) {
                            startActivity(Intent.createChooser(intent, ""))
                        }

                        // Closes this screen after the store page is opened, so the user cannot
                        // keep using the home screen once a forced update was shown.
                        finish()
                    }
                }
            })
        )
    }


    /**
     * Declared as Task<out Void> so the method reference fits the Task returned by
     * subscribeToTopic.
     */
    private fun onTopicSubscribed(task: Task<out Void>) {
        val message = if (task.isSuccessful) {
            "店家訂閱主題推播: 成功"
        } else {
            "店家訂閱主題推播: 失敗"
        }

        logMessage(message)
    }

    private fun onIncomeZoneClicked(view: View) {
        val intent = Intent(this@StoreHomeActivity, StoreIncomeActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        // Unlike the other handlers, this uses startActivityAndFinish instead of startActivity.
        startActivityAndFinish(intent)
    }

    private fun onPromotionClicked(view: View) {
        val userAccount = getPref("userAccount", "")
        val authorization = getPref("authorization", "")
        val intent = Intent(Intent.ACTION_VIEW)
        // The account and authorization come from preferences and are appended to the configured
        // host as query parameters, then opened with ACTION_VIEW in an external handler.
        val url = "${AppConfig.HOST_ACTION_ENTERPRISE_DISCOUNT}?EFUN_USER=${userAccount}&EFUN_TOKEN=${authorization}"
        intent.data = Uri.parse(url)
        // The logged text includes the host and account but not the authorization value.
        logMessage("postWebview: url: ${AppConfig.HOST_ACTION_ENTERPRISE_DISCOUNT}?EFUN_USER=${userAccount}.toString()")
        startActivity(intent)
    }

    private fun onHeaderMenuClicked(view: View) {
        showMenuDialog()
    }

    private fun onMessageClicked(view: View) {
        val intent = Intent(this@StoreHomeActivity, StoreMessageActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
    }

    /**
     * The footer QR button opens SelectUseItemActivity, which shows store icons and
     * StoreQRCodeActivity when the role is PartyType.STORE.
     */
    private fun onQRCodeClicked(view: View) {
        val intent = Intent(this@StoreHomeActivity, SelectUseItemActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
    }

    private fun onMapClicked(view: View) {
        val intent = Intent(this@StoreHomeActivity, ArtEventMapActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
    }

    private fun onAccountInfoClicked(view: View) {
        val intent = Intent(this@StoreHomeActivity, StoreAccountInfoActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
    }
}
