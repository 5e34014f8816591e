/*
 * Shows a store's weekly income entries, lets the user confirm one week or pass the whole list to
 * a multiple-check screen, and reloads after that screen returns OK. populateWeeklyList builds
 * rows from the "weeklyCheck" preference JSON. Tapping a row asks for confirmation, then
 * submitWeeklyCheck posts that id. loadIncomeData fetches fresh data, writes it back to the same
 * preference and rebuilds the list, so that preference is the state shared between fetching and
 * display.
 */
package com.dalverix.prec.ui.activity.store

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.ScrollView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.afollestad.materialdialogs.MaterialDialog
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dalverix.prec.R
import com.dalverix.prec.network.dataModule.StoreIncomeResult
import com.dalverix.prec.network.dataModule.StoreWeeklyCheckData
import com.dalverix.prec.ui.BaseActivity

import kotlin.collections.listOf

import app.adapter.StoreIncomeCheckAdapter
import app.adapter.StoreIncomeCheckList
import app.api.ApiRequests
import app.config.model.CommonUtil
import app.config.model.IncomeCheckStatus as StoreIncomeStatus
import app.store.callback.StoreIncomeCheckCallback
import app.store.callback.WeeklyTransactionComparator

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import java.io.IOException

class StoreIncomeCheckActivity : BaseActivity() {

    /**
     * Rows currently shown. They are rebuilt by each populateWeeklyList call and serialized into
     * the multiple-check intent.
     */
    private var weeklyTransactions: MutableList<StoreIncomeCheckList> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_store_income_check)

        setThemeImage(
            getDrawable(R.drawable.icon_qrcode_store),
            getDrawable(R.drawable.icon24_mq),
            findViewById(R.id.image_foot_coupon)
        )
        updateMessageBadge(findViewById(R.id.message_amount))

        populateWeeklyList()

        findViewById<ImageView>(R.id.header_back).setOnClickListener { finish() }
        findViewById<ImageView>(R.id.header_menu).setOnClickListener { showMenuDialog() }
        findViewById<Button>(R.id.btn_multiple).setOnClickListener {
            val intent = Intent(this, StoreIncomeMultipleCheckActivity::class.java)
            // Sends the rows as they stand now; if no rows were built, this is an empty JSON
            // array.
            intent.putExtra("weekCheckData", Gson().toJson(weeklyTransactions))
            // The request code must match the check in onActivityResult, or the reload after the
            // multiple-check screen never runs.
            startActivityForResult(intent, 10002)
        }

        setFooterClicks()
    }

    private fun populateWeeklyList() {
        // A missing or empty preference both end in the empty-state dialog, which finishes the
        // activity when dismissed.
        val json = getPref("weeklyCheck", "") ?: ""
        if (json.isEmpty()) {
            showMessageDialog(getString(R.string.store_income_week_empty), MaterialDialog.SingleButtonCallback { dialog, _ ->
                dialog.dismiss()
                finish()
            })
            return
        }

        // Reset before parsing so that a rebuild triggered by loadIncomeData replaces the old rows
        // instead of appending duplicates.
        weeklyTransactions = mutableListOf()
        // A TypeToken is needed because the generic List element type is erased at runtime.
        val listType = object : TypeToken<List<StoreIncomeResult.WeeklyTransaction>>() {}.type
        val list = Gson().fromJson<List<StoreIncomeResult.WeeklyTransaction>>(json, listType)

        // Rows follow the order from WeeklyTransactionComparator, not the order in the stored
        // JSON.
        list.sortedWith(WeeklyTransactionComparator()).forEach {
            try {
                // isConfirm "N" gives unCheck whatever statusDesc holds. Otherwise statusDesc must
                // equal one of three exact strings. For example, a confirmed entry with any other
                // statusDesc adds no row.
                when {
                    it.isConfirm == "N" -> weeklyTransactions.add(
                        StoreIncomeCheckList(
                            it.weeklyTxId,
                            "${it.startDate}~${it.endDate}",
                            it.totalAmount.toString(),
                            StoreIncomeStatus.unCheck.value
                        )
                    )
                    else -> when (it.statusDesc) {
                        "已確認" -> weeklyTransactions.add(
                            StoreIncomeCheckList(it.weeklyTxId, "${it.startDate}~${it.endDate}", it.totalAmount.toString(), StoreIncomeStatus.check.value)
                        )
                        "已入帳" -> weeklyTransactions.add(
                            StoreIncomeCheckList(it.weeklyTxId, "${it.startDate}~${it.endDate}", it.totalAmount.toString(), StoreIncomeStatus.credited.value)
                        )
                        "銷帳處理中" -> weeklyTransactions.add(
                            StoreIncomeCheckList(it.weeklyTxId, "${it.startDate}~${it.endDate}", it.totalAmount.toString(), StoreIncomeStatus.processing.value)
                        )
                    }
                }
            } catch (e: Exception) {
                // A failing entry is logged and skipped, and the remaining entries are still
                // mapped.
                logException(e, "店家收入清單錯誤: $it")
            }
        }

        logMessage("weeklyTransactionJson: $json")
        logMessage("weeklyTransaction: $weeklyTransactions")

        // Covers JSON that parsed but produced no rows, such as an empty array or entries whose
        // status matched nothing.
        if (weeklyTransactions.isEmpty()) {
            showMessageDialog(getString(R.string.store_income_week_empty), MaterialDialog.SingleButtonCallback { dialog, _ ->
                dialog.dismiss()
                finish()
            })
            return
        }

        // The list itself does not scroll; the surrounding ScrollView does
        val layoutManager = object : LinearLayoutManager(this) {
            override fun canScrollVertically(): Boolean = false
        }
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        findViewById<RecyclerView>(R.id.recycler_store_income_check).layoutManager = layoutManager

        val adapter = StoreIncomeCheckAdapter(weeklyTransactions, object : StoreIncomeCheckAdapter.StoreIncomeCheckListener {
            override fun onItemClick(id: String) {
                // Wraps the single week id in a list
                val weekCheck = listOf(id)
                // Only the first callback submits; the second just closes the dialog.
                showConfirmDialog(getString(R.string.store_income_week_tips), MaterialDialog.SingleButtonCallback { dialog, _ ->
                    dialog.dismiss()
                    submitWeeklyCheck(weekCheck)
                }, MaterialDialog.SingleButtonCallback { dialog, _ ->
                    dialog.dismiss()
                })
            }
        })
        findViewById<RecyclerView>(R.id.recycler_store_income_check).adapter = adapter
        // Returns to the top after a rebuild, since the outer ScrollView keeps its position when
        // the list content changes.
        findViewById<ScrollView>(R.id.scrollView).smoothScrollTo(0, 0)
    }

    /**
     * The loading indicator shown here is not hidden in this method. The response goes to
     * StoreIncomeCheckCallback, which receives this activity.
     */
    private fun submitWeeklyCheck(weekIds: List<String>) {
        val authorization = getPref("authorization", "") ?: ""
        val payload = StoreWeeklyCheckData(weekIds)
        val json = Gson().toJson(payload)
        showLoading(this, getString(R.string.loading))
        ApiRequests.shared.checkWeeklyIncome(authorization, json, StoreIncomeCheckCallback(this))
    }

    internal fun loadIncomeData() {
        val authorization = getPref("authorization", "") ?: ""
        showLoading(this, getString(R.string.loading))
        // OkHttp invokes these callbacks off the main thread. populateWeeklyList touches views, so
        // it is posted with runOnUiThread.
        ApiRequests.shared.getIncomeData(authorization, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                hideLoading()
                showMessage(getString(R.string.network_error))
                logMessage("(getIncomeData)fail :" + e.message)
            }

            override fun onResponse(call: Call, response: Response) {
                hideLoading()
                if (!response.isSuccessful) {
                    showMessage(getString(R.string.response_error))
                    // The body can be read only once, so it is read here only for logging.
                    logMessage("(getIncomeData)response: " + response.body?.string())
                } else {
                    val text = response.body?.string()
                    logMessage("(getIncomeData)success response: $text")

                    val gson = Gson()
                    val result = gson.fromJson<StoreIncomeResult>(text, object : TypeToken<StoreIncomeResult>() {}.type)
                    // Language "CN" uses msg. Any other language uses msgEn, falling back to msg
                    // when msgEn is null or empty.
                    val message = if (CommonUtil.getLanguageCode() == "CN") result.msg else if (result.msgEn.isNullOrEmpty()) result.msg else result.msgEn

                    // Only "0000" persists and redisplays data; "4004" and "0004" log out, "9999"
                    // shows a generic error, and any other code shows the server message.
                    when (result.code) {
                        "0000" -> {
                            // Writes the list back to the preference first, because
                            // populateWeeklyList reads from there rather than from the response.
                            savePrefString("weeklyCheck", gson.toJson(result.result.weeklyTransaction))
                            runOnUiThread { populateWeeklyList() }
                        }
                        "4004", "0004" -> logout(true)
                        "9999" -> showMessage(getString(R.string.response_error))
                        else -> showMessage(message)
                    }
                }
            }
        })
    }

    private fun setFooterClicks() {
        findViewById<Button>(R.id.foot_detail).setOnClickListener { openHomeForRole() }
        findViewById<Button>(R.id.foot_message).setOnClickListener { openMessages() }
        findViewById<Button>(R.id.foot_QRCode).setOnClickListener { openCouponOrItem() }
        findViewById<Button>(R.id.foot_map).setOnClickListener { openArtEventMap() }
        findViewById<Button>(R.id.foot_account_info).setOnClickListener { openPassportOrAccount() }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled multiple-check screen or another request code leaves the list unchanged.
        if (requestCode == 10002 && resultCode == Activity.RESULT_OK) {
            loadIncomeData()
        }
    }

    override fun onPause() {
        super.onPause()
        // Uses the same no-change animation for both enter and exit when this screen is paused.
        overridePendingTransition(R.anim.nochange, R.anim.nochange)
    }
}
