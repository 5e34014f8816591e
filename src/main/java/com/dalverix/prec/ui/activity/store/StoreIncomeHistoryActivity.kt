/*
 * Store screen where two date labels are filled from a DatePickerDialog. Send posts role S, the
 * start and end text and the trimmed e-mail as StoreIncomeHistoryData through postAuthorizedBodyH
 * with the stored authorization, and StoreIncomeHistoryCallback handles the reply. Header and
 * footer buttons use BaseActivity navigation helpers.
 */
package com.dalverix.prec.ui.activity.store

import android.app.DatePickerDialog
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import app.api.ApiRequests
import app.store.callback.StoreIncomeHistoryCallback
import com.google.gson.Gson
import com.dalverix.prec.R
import com.dalverix.prec.network.dataModule.StoreIncomeHistoryData
import com.dalverix.prec.ui.BaseActivity
import java.util.Calendar
import java.util.Locale

/**
 * Has the store's transaction history of a date range e-mailed (store/mailTxHistory).
 */
class StoreIncomeHistoryActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_store_income_history)

        setThemeImage(getDrawable(R.drawable.icon_qrcode_store), getDrawable(R.drawable.icon24_mq), findViewById(R.id.image_foot_coupon))
        findViewById<ImageView>(R.id.header_back).setOnClickListener { finish() }
        findViewById<ImageView>(R.id.header_menu).setOnClickListener { showMenuDialog() }
        findViewById<Button>(R.id.foot_detail).setOnClickListener { openHomeForRole() }
        findViewById<Button>(R.id.foot_message).setOnClickListener { openMessages() }
        findViewById<Button>(R.id.foot_QRCode).setOnClickListener { openCouponOrItem() }
        findViewById<Button>(R.id.foot_map).setOnClickListener { openArtEventMap() }
        findViewById<Button>(R.id.foot_account_info).setOnClickListener { openPassportOrAccount() }

        val start = findViewById<TextView>(R.id.income_time_start)
        val end = findViewById<TextView>(R.id.income_time_end)
        start.setOnClickListener { pickDate(start) }
        end.setOnClickListener { pickDate(end) }
        findViewById<Button>(R.id.btn_send).setOnClickListener { sendHistoryMail() }
    }

    /**
     * The dialog always opens on today's date, not on the date already shown in the label.
     */
    private fun pickDate(target: TextView) {
        val calendar = Calendar.getInstance()
        // DatePicker months start at 0, hence month + 1; month 0 and day 5 come out as /01/05,
        // zero-padded to two digits.
        DatePickerDialog(this, { _, year, month, dayOfMonth ->
            target.text = String.format(Locale.getDefault(), "%d/%02d/%02d", year, month + 1, dayOfMonth)
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show()
    }

    private fun sendHistoryMail() {
        // The labels are read as the text they hold, in the year/MM/dd form that pickDate writes;
        // only the e-mail is trimmed.
        val data = StoreIncomeHistoryData(
            "S",
            findViewById<TextView>(R.id.income_time_start).text.toString(),
            findViewById<TextView>(R.id.income_time_end).text.toString(),
            findViewById<EditText>(R.id.store_email).text.toString().trim()
        )
        // A loading indicator is shown before the request; hiding it is left to
        // StoreIncomeHistoryCallback.
        showLoading(this, getString(R.string.loading))
        ApiRequests.postAuthorizedBodyH(getPref("authorization", ""), Gson().toJson(data), StoreIncomeHistoryCallback(this))
    }
}
