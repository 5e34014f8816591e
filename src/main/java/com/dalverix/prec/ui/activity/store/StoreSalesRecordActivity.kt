/*
 * Shows a store's coupon consumption records. onCreate applies the footer theme images and copies
 * update time and total income from the intent into internal fields. It then starts two
 * independent requests: a server config check that can force an app update, and a coupon-consume
 * query handled by a SalesRecordCallback built around this activity. Header and footer buttons
 * open other store screens with CLEAR_TOP, or open the menu dialog. onResume refreshes the message
 * badge each time the screen returns.
 */
package com.dalverix.prec.ui.activity.store

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import app.api.ApiRequests
import app.config.AppConfig
import app.store.callback.SalesRecordCallback
import com.google.gson.Gson
import com.dalverix.prec.R
import com.dalverix.prec.network.dataModule.ServerConfigResult
import com.dalverix.prec.network.dataModule.StoreCouponConsumeData
import com.dalverix.prec.network.dataModule.StoreCouponConsumeResult
import com.dalverix.prec.ui.BaseActivity
import com.dalverix.prec.ui.activity.consumer.ArtEventMapActivity

class StoreSalesRecordActivity : BaseActivity() {
    /**
     * Internal, so classes in the same module can read or set them; coupons starts null and
     * nothing in this class assigns it.
     */
    internal var coupons: List<StoreCouponConsumeResult.Result>? = null
    internal var updateTime: String = ""
    internal var totalIncome: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_store_sales_record)

        val app_business_theme = getDrawable(R.drawable.foot_tab_saler_exchange)
        val iv_drawable_footer = this.getDrawable(R.drawable.icon_coupon)
        val mFootImage = findViewById<ImageView>(R.id.image_foot_coupon)
        this.setThemeImage(app_business_theme, iv_drawable_footer, mFootImage)

        updateTime = intent.getStringExtra("update_time") ?: ""
        totalIncome = intent.getStringExtra("total_income") ?: ""

        // check update
        showLoading(this@StoreSalesRecordActivity, getString(R.string.loading))
        // Loading is hidden for every outcome, including a null result; the dialog appears only
        // when forceUpdate is exactly "Y".
        requestConfig(1) { result: ServerConfigResult? ->
            hideLoading()
            if (result != null && result.result?.forceUpdate == "Y") {
                val activeEventsTitle = getString(R.string.force_update, getString(R.string.app_name))
                showMessageDialog(activeEventsTitle) { dialog, _ ->
                    dialog.dismiss()
                    // Opens the app's store listing for its package; if starting it directly
                    // throws, the catch retries through a system chooser.
                    val i = Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=com.dalverix.prec"))
                    try {
                        startActivity(i)
                    } catch (ex: Exception) {
                        startActivity(Intent.createChooser(i, ""))
                    }
                    // Finishing after the listing opens stops the user from continuing in the
                    // outdated app.
                    finish()
                }
            }
        }

        // The query spans a fixed start date up to AppConfig.currentDate. It is sent at once,
        // without waiting for the config check above.
        val param = StoreCouponConsumeData("2021-03-25", AppConfig.currentDate).run {Gson().toJson(this)}
        val authorization= getPref("authorization", "")
        ApiRequests.shared.storeCouponConsume(authorization, param, SalesRecordCallback(this))

        findViewById<ImageView>(R.id.header_back).setOnClickListener {
            openIncomeScreen(this)
        }

        findViewById<ImageView>(R.id.header_menu).setOnClickListener {
            showMenuDialog()
        }

        findViewById<Button>(R.id.foot_message).setOnClickListener {
            val badgeAdmin = Intent(this, StoreMessageActivity::class.java)
            // CLEAR_TOP reuses an existing instance lower in the stack by removing the activities
            // above it, instead of stacking a duplicate.
            badgeAdmin.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(badgeAdmin)
        }

        findViewById<Button>(R.id.foot_QRCode).setOnClickListener {
            val badgeAdmin = Intent(this, SelectUseItemActivity::class.java)
            badgeAdmin.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(badgeAdmin)
        }

        findViewById<Button>(R.id.foot_map).setOnClickListener {
            val i = Intent(this, ArtEventMapActivity::class.java)
            i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(i)
        }

        findViewById<Button>(R.id.foot_account_info).setOnClickListener {
            val i = Intent(this, StoreAccountInfoActivity::class.java)
            i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(i)
        }
    }

    override fun onPause() {
        super.onPause()
        // Runs whenever this screen is paused, so the scale-out animation applies to every
        // transition away from it.
        overridePendingTransition(R.anim.next_out_to_scale, R.anim.next_out_to_scale)
    }

    override fun onResume() {
        super.onResume()
        val badge = findViewById<TextView>(R.id.message_amount)
        // Done in onResume rather than onCreate, so the badge count is refreshed each time the
        // user comes back.
        this.updateMessageBadge(badge)
    }

    private fun openIncomeScreen(activity: StoreSalesRecordActivity) {
        val intent = Intent(activity, StoreIncomeActivity::class.java).also {
            it.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        activity.startActivityAnimated(intent)
    }

    fun logDebug(message: String) {
        logMessage(message)
    }
}
