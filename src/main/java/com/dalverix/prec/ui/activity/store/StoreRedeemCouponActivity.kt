/*
 * Lets a store redeem the coupon whose barcode arrives in the launching intent. The send button
 * reads the consume amount and memo fields, packs them with the barcode into a StoreUseCouponData
 * object and serializes it to JSON with Gson. It shows a loading indicator, then sends the JSON
 * with the saved authorization preference to storeUseCoupon, with a RedeemCouponCallback built
 * around this activity. The footer buttons only hand off to navigation helpers inherited from
 * BaseActivity. openQrCodeScreen and logDebug are public, so code holding this activity can call
 * them.
 */
package com.dalverix.prec.ui.activity.store

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import app.api.ApiRequests
import app.store.callback.RedeemCouponCallback
import com.google.gson.Gson
import com.dalverix.prec.R
import com.dalverix.prec.network.dataModule.StoreUseCouponData
import com.dalverix.prec.ui.BaseActivity
import com.dalverix.prec.ui.activity.QRCodeActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class StoreRedeemCouponActivity : BaseActivity() {
    /**
     * Set first thing in onCreate, so it is initialized before any click can read it; a missing
     * extra becomes an empty string rather than an error.
     */
    private lateinit var barcode: String
    /**
     * Overwritten on every send tap, so these always hold the text from the most recent attempt.
     */
    private var consumeAmount: String = ""
    private var consumeMemo: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_store_redeem_coupon)

        barcode = intent.getStringExtra("barcode") ?: ""

        val dateFormat = SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault())
        val date = Date(System.currentTimeMillis())
        // Display only: the time shown on screen is never added to the request, which carries just
        // barcode, amount and memo.
        findViewById<TextView>(R.id.text_consume_time).text = dateFormat.format(date)

        findViewById<Button>(R.id.btn_send).setOnClickListener{
            val amount = findViewById<EditText>(R.id.edit_consume_amount).text.toString()
            // toString never yields null, so an empty field stays "" and anything else is trimmed,
            // e.g. " 150 " becomes "150".
            consumeAmount = if (amount.isNullOrEmpty()) "" else amount.trim()

            val memo = findViewById<EditText>(R.id.edit_consume_memo).text.toString()
            consumeMemo = if (memo.isNullOrEmpty()) "" else memo.trim()

            val param = StoreUseCouponData(barcode, consumeAmount, consumeMemo).run { Gson().toJson(this) }
            val authorization = getPref("authorization", "")
            showLoading(this, getString(R.string.loading))
            // The request is asynchronous; whatever follows the tap happens in the callback, not
            // here.
            ApiRequests.shared.storeUseCoupon(authorization, param, RedeemCouponCallback(this))
        }

        findViewById<Button>(R.id.foot_detail).setOnClickListener{
            openHomeForRole()
        }

        findViewById<Button>(R.id.foot_message).setOnClickListener{
            openMessages()
        }

        findViewById<Button>(R.id.foot_map).setOnClickListener{
            openArtEventMap()
        }

        findViewById<Button>(R.id.foot_account_info).setOnClickListener{
            openPassportOrAccount()
        }
    }

    fun openQrCodeScreen() {
        startActivityAndFinish(Intent(this, QRCodeActivity::class.java))
    }

    fun logDebug(message: String) {
        logMessage(message)
    }
}
