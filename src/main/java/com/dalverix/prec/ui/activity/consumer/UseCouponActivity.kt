/*
 * Lets a consumer pick how many coupons to spend at a store whose details arrive as JSON in the
 * "storeInfo" intent extra. onCreate parses that extra, then wires the header, counter, send and
 * footer buttons. If parsing fails, it shows an error dialog whose confirm button finishes the
 * screen. Each onResume reloads unused coupons through UnusedCouponForStoreCallback, but only
 * while resultReceived is false. The +/- buttons move couponCount between 0 and maxCouponCount and
 * show the total at unitPrice per coupon. Sending posts the first couponCount entries of
 * couponIds, together with the store id, through UseCouponCallback. This file only reads
 * maxCouponCount, couponIds and resultReceived and never assigns them.
 */
package com.dalverix.prec.ui.activity.consumer

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.dalverix.prec.R
import com.dalverix.prec.network.dataModule.ConsumerUseCouponData
import com.dalverix.prec.network.dataModule.StoreQRCodeInfo
import com.dalverix.prec.ui.BaseActivity
import com.google.gson.Gson
import app.api.ApiRequests
import app.consumer.coupon.UnusedCouponForStoreCallback
import app.consumer.coupon.UseCouponCallback

class UseCouponActivity : BaseActivity() {

    /**
     * onSendClick reads this, so onCreate's parse must have set it. After a parse failure it stays
     * unset while the error dialog is shown.
     */
    lateinit var storeInfo: StoreQRCodeInfo
    /**
     * Upper bound for couponCount in onIncreaseClick. While it is 0, every increase is blocked.
     */
    var maxCouponCount = 0
    var couponCount = 0
    /**
     * Time of the last accepted send, in epoch milliseconds. Starting at 0 lets the first tap
     * through.
     */
    var lastSendTime = 0L
    /**
     * When true, onResume skips the coupon reload.
     */
    var resultReceived = false
    /**
     * Price per coupon used for the displayed total, so 3 coupons show 300.
     */
    var unitPrice = 100

    /**
     * Rebuilt from couponIds on each accepted send. Because it is a set, duplicate ids collapse
     * into one.
     */
    var selectedCoupons: MutableSet<String> = mutableSetOf()
    /**
     * Ordered coupon ids. onSendClick takes the first couponCount of them.
     */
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

    /**
     * Back goes to openCouponOrItem, and because super is not called, the activity is not simply
     * finished.
     */
    override fun onBackPressed() {
        openCouponOrItem()
    }

    private fun onAccountInfoClick(view: View) {
        openPassportOrAccount()
    }

    private fun onMenuClick(view: View) {
        showMenuDialog()
    }

    /**
     * Floors the count at 0 and refreshes the count and total. At 0 it dims send to 0.6 alpha and
     * disables it, so going from 1 to 0 shows 0 and 0.
     */
    private fun onDecreaseClick(view: View) {
        if (couponCount > 0) couponCount -= 1
        findViewById<TextView>(R.id.coupon_amount).text = couponCount.toString()
        findViewById<TextView>(R.id.amount_total).text = ( couponCount * unitPrice ).toString()
        if ( couponCount == 0 ) {
            findViewById<Button>(R.id.btn_send).alpha = 0.6f
            findViewById<Button>(R.id.btn_send).isEnabled = false
        }
    }

    /**
     * Caps the count at maxCouponCount. Any count above 0 restores full alpha and enables send, so
     * going from 0 to 1 shows 1 and 100.
     */
    private fun onIncreaseClick(view: View) {
        if (couponCount < maxCouponCount) couponCount += 1
        findViewById<TextView>(R.id.coupon_amount).text = couponCount.toString()
        findViewById<TextView>(R.id.amount_total).text = ( couponCount * unitPrice ).toString()
        if ( couponCount > 0 ) {
            findViewById<Button>(R.id.btn_send).alpha = 1f
            findViewById<Button>(R.id.btn_send).isEnabled = true
        }
    }

    /**
     * Builds the used-coupon payload and posts it with the stored authorization, showing a loading
     * indicator until UseCouponCallback handles the reply.
     */
    private fun onSendClick(view: View) {
        // Ignore repeated taps within one second
        if ( System.currentTimeMillis() - lastSendTime > 1000 ) {
            // Stamped before the request is made. A second tap 800 ms later fails the > 1000
            // check, and a tap exactly 1000 ms later is also ignored.
            lastSendTime = System.currentTimeMillis()
            selectedCoupons.clear()
            if (couponCount > 0) {
                // Takes ids 0 to couponCount-1 in list order, so a count of 2 with ids [a, b, c]
                // sends {a, b}.
                for (i in 0 until couponCount) {
                    selectedCoupons.add(couponIds[i])
                }
            }
            // Reads the "authorization" preference, with "" as the given default.
            val authorization = getPref("authorization", "")
            val storeId = storeInfo.storeId
            // Gson serializes the store id and the selected set together as the request body.
            val data = ConsumerUseCouponData(storeId, selectedCoupons)
            val useCouponData = Gson().toJson(data)
            val message = getString(R.string.loading)
            showLoading(this, message)
            ApiRequests.useCoupon(authorization, useCouponData, UseCouponCallback(this))
        }
    }

    /**
     * Closes the screen, since there is no valid store to spend coupons at.
     */
    private fun onErrorDialogConfirm(dialog: MaterialDialog, action: DialogAction) {
        dialog.dismiss()
        finish()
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

    private fun onMenuDialogClick(view: View) {
        showMenuDialog()
    }

    private fun onFavoriteItemClick(view: View) {
        openFavorites()
    }

    private fun onFavoriteFootClick(view: View) {
        openFavorites()
    }

    private fun onQRFootClick(view: View) {
        openCouponOrItem()
    }

    private fun onArtFootClick(view: View) {
        openArtEvent()
    }

    private fun onMapFootClick(view: View) {
        openArtEventMap()
    }

    private fun onAccountFootClick(view: View) {
        openPassportOrAccount()
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_use_coupon)

        val imageHeader = findViewById<ImageView>(R.id.image_header)
        val imageHeaderConsumer = getDrawable(R.drawable.header_image_consumer)
        val imageHeaderProvider = getDrawable(R.drawable.header_image_provider)
        setThemeImage(imageHeaderConsumer, imageHeaderProvider, imageHeader)

        // A missing extra becomes an empty string. An empty or malformed string ends in an
        // exception inside the try, which triggers the error path.
        val storeInfoJson = intent.getStringExtra("storeInfo") ?: ""
        logMessage("storeInfoJson: " + storeInfoJson)
        try {
            storeInfo = Gson().fromJson(storeInfoJson, StoreInfoTypeToken().type)
            logMessage("storeInfo: " + storeInfo)
            findViewById<TextView>(R.id.store_name).text = storeInfo.storeName
        } catch (e: Exception) {
            // Logs the rejected payload, then shows a dialog whose confirm button dismisses it and
            // finishes the screen.
            logException(e, "掃描不合法QR Code: $storeInfoJson")
            val message = getString(R.string.qrCode_error)
            showMessageDialog(message) {dialog, action ->
                onErrorDialogConfirm(dialog, action)
            }
            // Returns before any listener is wired, so only the dialog responds after a bad QR
            // payload.
            return
        }

        // Listeners are attached only after the store has been parsed, so the counter and send
        // button can rely on storeInfo.
        findViewById<ImageView>(R.id.header_back).setOnClickListener {
            onBackClick(it)
        }
        findViewById<ImageView>(R.id.header_menu).setOnClickListener {
            onMenuClick(it)
        }
        findViewById<TextView>(R.id.coupon_amount_reduce).setOnClickListener {
            onDecreaseClick(it)
        }
        findViewById<TextView>(R.id.coupon_amount_add).setOnClickListener {
            onIncreaseClick(it)
        }
        findViewById<Button>(R.id.btn_send).setOnClickListener {
            onSendClick(it)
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

    // Buttons of the payment result page (activity_coupon_use_result)
    internal fun onCloseClick(view: View) {
        openCouponOrItem()
    }

    internal fun onHomeClick(view: View) {
        openHomeForRole()
    }

    internal fun onRecordClick(view: View) {
        openFavorites()
    }

    /**
     * Shares the same summary text that onCopyClick puts on the clipboard.
     */
    internal fun onShareClick(view: View) {
        shareText(useResultText())
    }

    internal fun onCopyClick(view: View) {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Places the result summary on the clipboard as plain text under the label "label".
        clipboard.setPrimaryClip(ClipData.newPlainText("label", useResultText()))
    }

    /**
     * recreate builds a new instance with the same intent, so every field resets and onCreate and
     * onResume run again.
     */
    internal fun onRetryClick(view: View) {
        recreate()
    }

    internal fun onDoneClick(view: View) {
        openCouponOrItem()
    }

    /**
     * Joins the store name, coupon text and date from the result page with single spaces, so "A",
     * "B" and "C" become "A B C".
     */
    private fun useResultText(): String {
        return findViewById<TextView>(R.id.money_text_store_name).text.toString() + " " +
            findViewById<TextView>(R.id.coupon_finish_coupon).text + " " +
            findViewById<TextView>(R.id.money_text_date).text
    }

    /**
     * Shows loading and fetches unused coupons on every resume until resultReceived is true, so
     * returning from another screen refreshes the data.
     */
    override fun onResume() {
        super.onResume()
        if (!resultReceived) {
            val authorization = getPref("authorization", "")
            val message = getString(R.string.loading)
            showLoading(this, message)
            ApiRequests.postAuthorizationOnly(authorization, UnusedCouponForStoreCallback(this))
        }
    }

    /**
     * Entry points that log through a given instance. Both functions do the same thing.
     */
    companion object {
        /** callback 記錄 API 回應用 */
        fun writeLog(activity: UseCouponActivity, message: String) {
            activity.writeLog(message)
        }
        fun logMessage(activity: UseCouponActivity, message: String) {
            activity.writeLog(message)
        }
    }
}
