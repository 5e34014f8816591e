/*
 * Parses the weekCheckData extra into StoreIncomeCheckList entries. It keeps those whose
 * statusDesc equals the unCheck status value and shows them, unticked, through
 * StoreIncomeCheckAdapter2, which gets the weeks list itself. The multiple-check button asks for
 * confirmation. On the positive choice, the ids of the weeks whose isClick is true are posted
 * through checkWeeklyIncome with StoreIncomeCallback2.
 */
package com.dalverix.prec.ui.activity.store

import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.StoreIncomeCheckAdapter2
import app.adapter.StoreIncomeCheckList
import app.adapter.StoreIncomeCheckMultipleList
import app.api.ApiRequests
import app.config.model.IncomeCheckStatus as StoreIncomeStatus
import app.store.callback.StoreIncomeCallback2
import app.store.callback.TransactionItemListTypeToken
import com.afollestad.materialdialogs.MaterialDialog
import com.google.gson.Gson
import com.dalverix.prec.R
import com.dalverix.prec.network.dataModule.StoreWeeklyCheckData
import com.dalverix.prec.ui.BaseActivity

/**
 * Confirms several unconfirmed weekly statements at once (extra `weekCheckData`, started for result 10002).
 */
class StoreIncomeMultipleCheckActivity : BaseActivity() {

    /**
     * Holds only weeks still awaiting confirmation, each starting with isClick false.
     */
    private val weeks: MutableList<StoreIncomeCheckMultipleList> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_store_income_multiple_check)

        setThemeImage(getDrawable(R.drawable.icon_qrcode_store), getDrawable(R.drawable.icon24_mq), findViewById(R.id.image_foot_coupon))
        findViewById<ImageView>(R.id.header_back).setOnClickListener { finish() }
        findViewById<ImageView>(R.id.header_menu).setOnClickListener { showMenuDialog() }
        findViewById<Button>(R.id.foot_detail).setOnClickListener { openHomeForRole() }
        findViewById<Button>(R.id.foot_message).setOnClickListener { openMessages() }
        findViewById<Button>(R.id.foot_QRCode).setOnClickListener { openCouponOrItem() }
        findViewById<Button>(R.id.foot_map).setOnClickListener { openArtEventMap() }
        findViewById<Button>(R.id.foot_account_info).setOnClickListener { openPassportOrAccount() }

        // A missing extra becomes an empty JSON array, so parsing yields an empty list.
        val json = intent.getStringExtra("weekCheckData") ?: "[]"
        val list = Gson().fromJson<List<StoreIncomeCheckList>>(json, TransactionItemListTypeToken().type)
        // Filters on the description string; given three weeks of which one matches unCheck's
        // value, a single row is shown.
        list.filter { it.statusDesc == StoreIncomeStatus.unCheck.value }
            .forEach { weeks.add(StoreIncomeCheckMultipleList(it.id, it.date, it.income, false)) }
        logDebug("weeks to check: $weeks")

        val recycler = findViewById<RecyclerView>(R.id.recycler_store_income_check)
        recycler.layoutManager = LinearLayoutManager(this)
        recycler.adapter = StoreIncomeCheckAdapter2(this, weeks)

        findViewById<Button>(R.id.btn_multiple_check).setOnClickListener {
            // Both dialog buttons dismiss the dialog; only the positive one submits.
            showConfirmDialog(getString(R.string.store_income_week_tips), MaterialDialog.SingleButtonCallback { dialog, _ ->
                dialog.dismiss()
                // Ids are collected in display order from the weeks ticked at that moment.
                submitWeeklyCheck(weeks.filter { it.isClick }.map { it.id })
            }, MaterialDialog.SingleButtonCallback { dialog, _ ->
                dialog.dismiss()
            })
        }
    }

    fun logDebug(message: String) {
        logMessage(message)
    }

    /**
     * Wraps the ids in StoreWeeklyCheckData and posts them with the stored authorization after
     * showing loading.
     */
    private fun submitWeeklyCheck(weekIds: List<String>) {
        val json = Gson().toJson(StoreWeeklyCheckData(weekIds))
        showLoading(this, getString(R.string.loading))
        ApiRequests.shared.checkWeeklyIncome(getPref("authorization", ""), json, StoreIncomeCallback2(this))
    }
}
