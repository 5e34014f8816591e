/*
 * Lets a consumer choose how many unused coupons to merge and posts them through
 * ApiRequests.mergeCoupons. onCreate only sets the header image and wires the buttons. Each
 * onResume shows loading and requests unused coupons through UnusedCouponCallback, which is handed
 * this activity. The +/- buttons keep couponCount between 0 and maxCouponCount and show a total of
 * 100 per coupon. Send posts the first couponCount ids plus the "fcmToken" preference through
 * UseCouponCodeCallback, which also receives the JSON that was sent.
 */
package com.dalverix.prec.ui.activity.consumer

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.dalverix.prec.R
import com.dalverix.prec.network.dataModule.ConsumerCouponMergeData
import com.dalverix.prec.ui.BaseActivity
import com.google.gson.Gson
import app.api.ApiRequests
import app.consumer.coupon.UnusedCouponCallback
import app.consumer.coupon.UseCouponCodeCallback

class UseCouponCodeActivity : BaseActivity() {

    /**
     * Upper bound for the + button. This file never assigns it, couponIds or couponCount beyond
     * the counter buttons.
     */
    var maxCouponCount = 0
    var couponCount = 0
    /**
     * Cleared and refilled from the head of couponIds on every send. Duplicate ids collapse into
     * one.
     */
    var selectedCoupons: MutableSet<String> = mutableSetOf()
    var couponIds: MutableList<String> = mutableListOf()

    /**
     * Forwards to logMessage so the companion functions can log through an instance.
     */
    internal fun writeLog(message: String) {
        logMessage(message)
    }

    private fun onBackClick(view: View) {
        finish()
    }

    /**
     * Applies the slide_in_right animation for both enter and exit whenever this screen pauses.
     */
    override fun onPause() {
        super.onPause()
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_in_right)
    }

    private fun onMenuClick(view: View) {
        showMenuDialog()
    }

    /**
     * There is no time guard here, so each tap clears, rebuilds and posts again, showing a new
     * loading indicator each time.
     */
    private fun onSendClick(view: View) {
        selectedCoupons.clear()
        if (couponCount > 0) {
            // Takes ids in list order, so a count of 2 with ids [a, b, c] selects {a, b}.
            for (i in 0 until couponCount) {
                selectedCoupons.add(couponIds[i])
            }
        }

        val authorization = getPref("authorization", "")
        // Sends the stored "fcmToken" preference, with "" as the given default, beside the
        // selected ids.
        val data = ConsumerCouponMergeData(selectedCoupons, getPref("fcmToken", ""))
        val couponData = Gson().toJson(data)
        val message = getString(R.string.loading)
        showLoading(this, message)
        // The callback also receives couponData, so it has the exact JSON that was sent.
        ApiRequests.mergeCoupons(authorization, couponData, UseCouponCodeCallback(this, couponData))
    }

    /**
     * Uses the same bounds as UseCouponActivity but a fixed price of 100 per coupon, so 2 coupons
     * show 200.
     */
    private fun onDecreaseClick(view: View) {
        if (couponCount > 0) couponCount -= 1
        findViewById<TextView>(R.id.coupon_amount).text = couponCount.toString()
        findViewById<TextView>(R.id.amount_total).text = ( couponCount * 100 ).toString()
        // Only a count of 0 disables send. Positive counts keep the state set by onIncreaseClick.
        if ( couponCount == 0 ) {
            findViewById<Button>(R.id.btn_send).alpha = 0.6f
            findViewById<Button>(R.id.btn_send).isEnabled = false
        }
    }

    private fun onIncreaseClick(view: View) {
        if (couponCount < maxCouponCount) couponCount += 1
        findViewById<TextView>(R.id.coupon_amount).text = couponCount.toString()
        findViewById<TextView>(R.id.amount_total).text = ( couponCount * 100 ).toString()
        // Any count above 0 restores full alpha and enables send, so going from 0 to 1 shows 1 and
        // 100.
        if ( couponCount > 0 ) {
            findViewById<Button>(R.id.btn_send).alpha = 1f
            findViewById<Button>(R.id.btn_send).isEnabled = true
        }
    }

    private fun onFavoriteClick(view: View) {
        openFavorites()
    }

    private fun onQRCodeClick(view: View) {
        openCouponOrItem()
    }

    private fun onArtEventClick(view: View) {
        openArtEvent()
    }

    private fun onMapClick(view: View) {
        openArtEventMap()
    }

    private fun onAccountInfoClick(view: View) {
        openPassportOrAccount()
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_use_coupon_code)

        val imageHeader = findViewById<ImageView>(R.id.image_header)
        val imageHeaderConsumer = getDrawable(R.drawable.header_image_consumer)
        val imageHeaderProvider = getDrawable(R.drawable.header_image_provider)
        setThemeImage(imageHeaderConsumer, imageHeaderProvider, imageHeader)

        // Listeners are wired unconditionally, since this screen needs no intent extra to start.
        findViewById<ImageView>(R.id.header_back).setOnClickListener {
            onBackClick(it)
        }
        findViewById<ImageView>(R.id.header_menu).setOnClickListener {
            onMenuClick(it)
        }
        findViewById<Button>(R.id.btn_send).setOnClickListener {
            onSendClick(it)
        }
        findViewById<TextView>(R.id.coupon_amount_reduce).setOnClickListener {
            onDecreaseClick(it)
        }
        findViewById<TextView>(R.id.coupon_amount_add).setOnClickListener {
            onIncreaseClick(it)
        }
        findViewById<Button>(R.id.foot_favorite).setOnClickListener {
            onFavoriteClick(it)
        }
        findViewById<Button>(R.id.foot_QRCode).setOnClickListener {
            onQRCodeClick(it)
        }
        findViewById<Button>(R.id.foot_art_event).setOnClickListener {
            onArtEventClick(it)
        }
        findViewById<Button>(R.id.foot_map).setOnClickListener {
            onMapClick(it)
        }
        findViewById<Button>(R.id.foot_account_info).setOnClickListener {
            onAccountInfoClick(it)
        }
    }

    /**
     * There is no resultReceived check here, so every resume, including a return from another
     * screen, triggers a new fetch.
     */
    override fun onResume() {
        super.onResume()
        val authorization = getPref("authorization", "")
        val message = getString(R.string.loading)
        showLoading(this, message)
        ApiRequests.postAuthorizationOnly(authorization, UnusedCouponCallback(this))
    }

    /**
     * Entry points that log through a given instance. Both functions do the same thing.
     */
    companion object {
        /** callback 記錄 API 回應用 */
        fun writeLog(activity: UseCouponCodeActivity, message: String) {
            activity.writeLog(message)
        }
        fun logResponse(activity: UseCouponCodeActivity, message: String) {
            activity.writeLog(message)
        }
    }
}
