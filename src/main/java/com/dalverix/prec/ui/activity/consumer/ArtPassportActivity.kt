/*
 * Shows a tabbed record screen with two data paths. The point tab calls requestMarcom, parses the
 * reply with Gson and fills marcomRecords on the UI thread. It then shows an optional tip with a
 * link and binds ArtPointAdapter through initPoint. Every other tab calls fetchActivityRecords,
 * which posts the current recordType to requestActivityRecord; FavoriteUsedCallback hands the rows
 * to a lambda that fills pointRecords and binds ArtEventAdapter. Each tab click sets recordType
 * first, then calls updateTabStyles, then fetches, because the styling, the request body and the
 * adapter flag all read that field.
 */
package com.dalverix.prec.ui.activity.consumer

import android.os.Bundle
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.dalverix.prec.R
import com.dalverix.prec.network.dataModule.MarcomResult
import com.dalverix.prec.network.dataModule.NullData
import com.dalverix.prec.ui.BaseActivity
import app.adapter.ArtEventAdapter
import app.adapter.ArtPassportListData
import app.adapter.ArtPointAdapter
import app.adapter.ArtPointData
import app.api.ApiRequests
import app.config.model.CommonUtil
import app.config.model.CouponEventType
import app.consumer.coupon.FavoriteUsedCallback
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject

class ArtPassportActivity : BaseActivity(){
    /**
     * Reset to 0 at the start of every activity-record fetch and shown through
     * passport_redeem_count when the rows arrive. Because it is a public var, whatever value it
     * holds when dataCallback runs is the one displayed.
     */
    var mVoucherUsedCount = 0
    /**
     * Backing list for the ArtEventAdapter on every non-point tab. The same instance is cleared
     * and refilled on each fetch rather than replaced.
     */
    val pointRecords: MutableList<ArtPassportListData> = ArrayList()
    /**
     * Backing list for ArtPointAdapter on the point tab. fetchMarcomRecords clears and refills it
     * only inside runOnUiThread.
     */
    val marcomRecords: MutableList<ArtPointData> = ArrayList()

    /**
     * The selected tab, starting at POINT so the first screen is the point list. updateTabStyles,
     * showRecordRecycler and fetchActivityRecords all read it, so it must be set before any of
     * them runs.
     */
    var recordType = CouponEventType.POINT

    /**
     * Chooses between the empty label and the point list from the current contents of
     * marcomRecords. It builds a new layout manager and adapter on every call instead of notifying
     * an existing adapter.
     */
    private fun initPoint() {
        if (marcomRecords.isEmpty()) {
            findViewById<TextView>(R.id.art_point_empty).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.art_point_empty).visibility = View.GONE
            val linearLayoutManager =
                ArtPassportActivityInitPointLinearLayoutManagerClosure(this)

            linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
            findViewById<RecyclerView>(R.id.recycler_art_point).layoutManager =
                linearLayoutManager
            val memberAdapter = ArtPointAdapter(marcomRecords)
            findViewById<RecyclerView>(R.id.recycler_art_point).adapter =
                memberAdapter
        }
    }

    /**
     * Loads the point records. The response is handled on the OkHttp callback thread, and every
     * list or view change is pushed back with runOnUiThread.
     */
    fun fetchMarcomRecords() {
        val loadingTxt = getString(R.string.loading)
        showLoading(this, loadingTxt)

        // The body is the Gson serialization of NullData(null); no filter values are sent for this
        // request.
        val param = NullData(null)
        val jsonData = Gson().toJson(param)
        // Stored authorization value, passed as the first argument to requestMarcom.
        val a = getPref("authorization", "")

        ApiRequests.shared.requestMarcom(
            a,
            jsonData,
            object : Callback {
                // On a network failure the list is not cleared, so initPoint redraws whatever
                // records an earlier successful fetch left, or the empty label if there were none.
                override fun onFailure(call: Call, e: IOException) {
                    logMessage("(requestMarcom)fail :${e.message}")
                    hideLoading()
                    runOnUiThread {
                        initPoint()
                    }
                }

                override fun onResponse(call: Call, response: Response) {
                    hideLoading()
                    // An HTTP error status logs the body and redraws the existing list; no message
                    // is shown to the user.
                    if (!response.isSuccessful) {
                        logMessage("(requestMarcom)response: ${response.body?.string()}")
                        runOnUiThread {
                            initPoint()
                        }
                    } else {
                        // The body is read once and the string is reused for both logging and
                        // parsing, since an OkHttp body can be consumed only once.
                        val responseBody = response.body?.string()
                        logMessage("(requestMarcom)success response: $responseBody")
                        // MarcomResultToken supplies the Type that Gson deserializes the JSON
                        // into.
                        val marcomData = Gson().fromJson<MarcomResult>(responseBody, MarcomResultToken().type)
                        // Picks the message language. For "CN" the code uses msg. Otherwise it
                        // uses msgEn, unless msgEn is null or empty, in which case it falls back
                        // to msg. For example, msgEn = "" with language "EN" yields msg.
                        var resultMsg: String = if (CommonUtil.getLanguageCode() == "CN") {
                            marcomData.msg
                        } else {
                            val m = marcomData.msgEn
                            if (!m.isNullOrEmpty()) {
                                m
                            } else {
                                marcomData.msg
                            }
                        }
                        // "0000" fills the list and returns without a message. "0004" and "4004"
                        // log out. "9999" swaps in a local error text. Any other code falls
                        // through and shows the server message chosen above.
                        when (marcomData.code) {
                            "0000" -> {
                                // May be null or empty; the list is then still cleared, so
                                // initPoint shows the empty label.
                                val marchantData = marcomData.result.marcomRecords
                                runOnUiThread { marcomRecords.clear() // the list that the points RecyclerView shows changes on the UI thread only
                                if (!marchantData.isNullOrEmpty()) {
                                    for (marchant in marchantData) {
                                        // Null fields become "" or 0. The ticket amount is grouped
                                        // by formatThousands, while the marcom amount is kept as
                                        // plain digits; for example, a null ticketAmount goes
                                        // through formatThousands(0).
                                        marcomRecords.add(ArtPointData(
                                            marchant.marketName ?: "",
                                            marchant.caseDate ?: "",
                                            CommonUtil.formatThousands(marchant.ticketAmount ?: 0),
                                            (marchant.marcomAmount ?: 0).toString(),
                                            marchant.orderNo ?: ""
                                            ))
                                    }
                                }
                                    // The tip appears only when both the instruction text and its
                                    // URL are non-empty; otherwise it is hidden so a tip from an
                                    // earlier load does not linger.
                                    if (!marcomData.result.instruction.isNullOrEmpty() && !marcomData.result.instructionUrl.isNullOrEmpty()) {
                                        findViewById<TextView>(R.id.tv_point_tips).visibility =
                                            View.VISIBLE
                                        findViewById<TextView>(R.id.tv_point_tips).text =
                                            getString(R.string.art_point_tip, marcomData.result.instruction)
                                        // Setting LinkMovementMethod makes the TextView store its
                                        // text as a Spannable. That is what lets the cast below
                                        // succeed, and it is also what lets the clickable span
                                        // receive taps.
                                        findViewById<TextView>(R.id.tv_point_tips).movementMethod =
                                            LinkMovementMethod.getInstance()
                                        // Passes the instruction length so the link range can be
                                        // measured back from the end of the formatted tip.
                                        applyInstructionLink(
                                            findViewById<TextView>(R.id.tv_point_tips).text as Spannable,
                                            marcomData.result.instruction.length,
                                            marcomData.result.instructionUrl
                                        )
                                    } else {
                                        findViewById<TextView>(R.id.tv_point_tips).visibility =
                                            View.GONE
                                    }
                                    // Runs after the tip and the list are updated, within the same
                                    // UI-thread block, so the adapter sees the refilled list.
                                    initPoint()
                                }
                                // Returning here skips showMessage at the bottom, so a successful
                                // load shows no message.
                                return
                            }
                            "0004" -> {
                                // Both session codes log out and return, so no message is shown.
                                logout(true)
                                return
                            }
                            "4004" -> {
                                logout(true)
                                return
                            }
                            "9999" -> {
                                // Replaces the server's text with the local generic error before
                                // it is shown below.
                                resultMsg = getString(R.string.response_error)
                            }
                        }
                        // Reached only for "9999" and for codes not listed above.
                        showMessage(resultMsg)
                    }
                }
            }
        )
    }

    /**
     * Marks a range of the tip text as a link, in place on the given Spannable.
     */
    private fun applyInstructionLink(spannable: Spannable, instructionLen: Int, url: String) {
        val linkText = spannable.toString()
        // The link covers the instruction text, which ends one character before the end of the tip
        val end = linkText.length - 1
        // Example: a tip 20 characters long with a 6-character instruction gives end 19 and start
        // 13. The spans then cover indices 13 to 18.
        val start = end - instructionLen
        // A URL that does not start with "http" leaves the tip as plain text, with no click span
        // and no colour.
        if (url.startsWith("http")){
            val clickSpan = LinkClickableSpan(
                url,
                this
            )
            // EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge out of the span.
            spannable.setSpan(clickSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            // Colours the same range as the click span, so the visible link matches the tappable
            // area.
            spannable.setSpan(ForegroundColorSpan(ContextCompat.getColor(this, R.color.darkYellow)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    /**
     * Restyles the tab bar and switches the content area to match recordType. It does not load any
     * data.
     */
    fun updateTabStyles() {
        // Clears the count and both empty states first, so values from the previous tab are not
        // shown while the new fetch is still running.
        findViewById<TextView>(R.id.art_redeem_count).text = ""
        findViewById<ConstraintLayout>(R.id.art_passport_empty_area).visibility = View.GONE
        findViewById<TextView>(R.id.art_point_empty).visibility = View.GONE
        // Each branch gives one tab the record_btn_bg background and gold text, and resets the
        // other six to no background and lightGray.
        when (recordType) {
            CouponEventType.POINT -> {
                findViewById<TextView>(R.id.art_record_point).background =
                    ContextCompat.getDrawable(this, R.drawable.record_btn_bg)
                findViewById<TextView>(R.id.art_record_point).setTextColor(ContextCompat.getColor(this, R.color.gold))
                findViewById<TextView>(R.id.art_record_redeem).background = null
                findViewById<TextView>(R.id.art_record_redeem).setTextColor(ContextCompat.getColor(this, R.color.lightGray))
                findViewById<TextView>(R.id.art_record_favorite).background = null
                findViewById<TextView>(R.id.art_record_favorite).setTextColor(ContextCompat.getColor(this, R.color.lightGray))
                findViewById<TextView>(R.id.art_record_checkin).background = null
                findViewById<TextView>(R.id.art_record_checkin).setTextColor(ContextCompat.getColor(this, R.color.lightGray))
                findViewById<TextView>(R.id.art_record_share).background = null
                findViewById<TextView>(R.id.art_record_share).setTextColor(ContextCompat.getColor(this, R.color.lightGray))
                findViewById<TextView>(R.id.art_record_weblink).background = null
                findViewById<TextView>(R.id.art_record_weblink).setTextColor(ContextCompat.getColor(this, R.color.lightGray))
                findViewById<TextView>(R.id.art_record_t_coupon).background = null
                findViewById<TextView>(R.id.art_record_t_coupon).setTextColor(ContextCompat.getColor(this, R.color.lightGray))
                // Only the point tab uses the scrollable point area; it hides the shared record
                // area.
                findViewById<ScrollView>(R.id.art_point_area).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.art_passport_area).visibility = View.GONE
            }
            // The redeem tab maps to COUPON, which also makes showRecordRecycler pass true to
            // ArtEventAdapter.
            CouponEventType.COUPON -> {
                findViewById<TextView>(R.id.art_record_point).background = null
                findViewById<TextView>(R.id.art_record_point).setTextColor(ContextCompat.getColor(this, R.color.lightGray))
                findViewById<TextView>(R.id.art_record_redeem).background =
                    ContextCompat.getDrawable(this, R.drawable.record_btn_bg)
                findViewById<TextView>(R.id.art_record_redeem).setTextColor(ContextCompat.getColor(this, R.color.gold))
                findViewById<TextView>(R.id.art_record_favorite).background = null
                findViewById<TextView>(R.id.art_record_favorite).setTextColor(ContextCompat.getColor(this, R.color.lightGray))
                findViewById<TextView>(R.id.art_record_checkin).background = null
                findViewById<TextView>(R.id.art_record_checkin).setTextColor(ContextCompat.getColor(this, R.color.lightGray))
                findViewById<TextView>(R.id.art_record_share).background = null
                findViewById<TextView>(R.id.art_record_share).setTextColor(ContextCompat.getColor(this, R.color.lightGray))
                findViewById<TextView>(R.id.art_record_weblink).background = null
                findViewById<TextView>(R.id.art_record_weblink).setTextColor(ContextCompat.getColor(this, R.color.lightGray))
                findViewById<TextView>(R.id.art_record_t_coupon).background = null
                findViewById<TextView>(R.id.art_record_t_coupon).setTextColor(ContextCompat.getColor(this, R.color.lightGray))
                // This branch and the five that follow show the shared art_passport_area; the list
                // inside it is filled by fetchActivityRecords.
                findViewById<ScrollView>(R.id.art_point_area).visibility = View.GONE
                findViewById<LinearLayout>(R.id.art_passport_area).visibility = View.VISIBLE
            }
            // Favorite tab selected.
            CouponEventType.FAVORITE -> {
                findViewById<TextView>(R.id.art_record_point).background = null
                findViewById<TextView>(R.id.art_record_point).setTextColor(ContextCompat.getColor(this, R.color.lightGray))
                findViewById<TextView>(R.id.art_record_redeem).background = null
                findViewById<TextView>(R.id.art_record_redeem).setTextColor(ContextCompat.getColor(this, R.color.lightGray))
                findViewById<TextView>(R.id.art_record_favorite).background =
                    ContextCompat.getDrawable(this, R.drawable.record_btn_bg)
                findViewById<TextView>(R.id.art_record_favorite).setTextColor(ContextCompat.getColor(this, R.color.gold))
                findViewById<TextView>(R.id.art_record_checkin).background = null
                findViewById<TextView>(R.id.art_record_checkin).setTextColor(ContextCompat.getColor(this, R.color.lightGray))
                findViewById<TextView>(R.id.art_record_share).background = null
                findViewById<TextView>(R.id.art_record_share).setTextColor(ContextCompat.getColor(this, R.color.lightGray))
                findViewById<TextView>(R.id.art_record_weblink).background = null
                findViewById<TextView>(R.id.art_record_weblink).setTextColor(ContextCompat.getColor(this, R.color.lightGray))
                findViewById<TextView>(R.id.art_record_t_coupon).background = null
                findViewById<TextView>(R.id.art_record_t_coupon).setTextColor(ContextCompat.getColor(this, R.color.lightGray))
                findViewById<ScrollView>(R.id.art_point_area).visibility = View.GONE
                findViewById<LinearLayout>(R.id.art_passport_area).visibility = View.VISIBLE
            }
            // Check-in tab selected.
            CouponEventType.CHECK_IN -> {
                findViewById<TextView>(R.id.art_record_point).background = null
                findViewById<TextView>(R.id.art_record_point).setTextColor(ContextCompat.getColor(this, R.color.lightGray))
                findViewById<TextView>(R.id.art_record_redeem).background = null
                findViewById<TextView>(R.id.art_record_redeem).setTextColor(ContextCompat.getColor(this, R.color.lightGray))
                findViewById<TextView>(R.id.art_record_favorite).background = null
                findViewById<TextView>(R.id.art_record_favorite).setTextColor(ContextCompat.getColor(this, R.color.lightGray))
                findViewById<TextView>(R.id.art_record_checkin).background =
                    ContextCompat.getDrawable(this, R.drawable.record_btn_bg)
                findViewById<TextView>(R.id.art_record_checkin).setTextColor(ContextCompat.getColor(this, R.color.gold))
                findViewById<TextView>(R.id.art_record_share).background = null
                findViewById<TextView>(R.id.art_record_share).setTextColor(ContextCompat.getColor(this, R.color.lightGray))
                findViewById<TextView>(R.id.art_record_weblink).background = null
                findViewById<TextView>(R.id.art_record_weblink).setTextColor(ContextCompat.getColor(this, R.color.lightGray))
                findViewById<TextView>(R.id.art_record_t_coupon).background = null
                findViewById<TextView>(R.id.art_record_t_coupon).setTextColor(ContextCompat.getColor(this, R.color.lightGray))
                findViewById<ScrollView>(R.id.art_point_area).visibility = View.GONE
                findViewById<LinearLayout>(R.id.art_passport_area).visibility = View.VISIBLE
            }
            // Share tab selected.
            CouponEventType.SHARE -> {
                findViewById<TextView>(R.id.art_record_point).background = null
                findViewById<TextView>(R.id.art_record_point).setTextColor(ContextCompat.getColor(this, R.color.lightGray))
                findViewById<TextView>(R.id.art_record_redeem).background = null
                findViewById<TextView>(R.id.art_record_redeem).setTextColor(ContextCompat.getColor(this, R.color.lightGray))
                findViewById<TextView>(R.id.art_record_favorite).background = null
                findViewById<TextView>(R.id.art_record_favorite).setTextColor(ContextCompat.getColor(this, R.color.lightGray))
                findViewById<TextView>(R.id.art_record_checkin).background = null
                findViewById<TextView>(R.id.art_record_checkin).setTextColor(ContextCompat.getColor(this, R.color.lightGray))
                findViewById<TextView>(R.id.art_record_share).background =
                    ContextCompat.getDrawable(this, R.drawable.record_btn_bg)
                findViewById<TextView>(R.id.art_record_share).setTextColor(ContextCompat.getColor(this, R.color.gold))
                findViewById<TextView>(R.id.art_record_weblink).background = null
                findViewById<TextView>(R.id.art_record_weblink).setTextColor(ContextCompat.getColor(this, R.color.lightGray))
                findViewById<TextView>(R.id.art_record_t_coupon).background = null
                findViewById<TextView>(R.id.art_record_t_coupon).setTextColor(ContextCompat.getColor(this, R.color.lightGray))
                findViewById<ScrollView>(R.id.art_point_area).visibility = View.GONE
                findViewById<LinearLayout>(R.id.art_passport_area).visibility = View.VISIBLE
            }
            // Web link tab selected.
            CouponEventType.WEBLINK -> {
                findViewById<TextView>(R.id.art_record_point).background = null
                findViewById<TextView>(R.id.art_record_point).setTextColor(ContextCompat.getColor(this, R.color.lightGray))
                findViewById<TextView>(R.id.art_record_redeem).background = null
                findViewById<TextView>(R.id.art_record_redeem).setTextColor(ContextCompat.getColor(this, R.color.lightGray))
                findViewById<TextView>(R.id.art_record_favorite).background = null
                findViewById<TextView>(R.id.art_record_favorite).setTextColor(ContextCompat.getColor(this, R.color.lightGray))
                findViewById<TextView>(R.id.art_record_checkin).background = null
                findViewById<TextView>(R.id.art_record_checkin).setTextColor(ContextCompat.getColor(this, R.color.lightGray))
                findViewById<TextView>(R.id.art_record_share).background = null
                findViewById<TextView>(R.id.art_record_share).setTextColor(ContextCompat.getColor(this, R.color.lightGray))
                findViewById<TextView>(R.id.art_record_weblink).background =
                    ContextCompat.getDrawable(this, R.drawable.record_btn_bg)
                findViewById<TextView>(R.id.art_record_weblink).setTextColor(ContextCompat.getColor(this, R.color.gold))
                findViewById<TextView>(R.id.art_record_t_coupon).background = null
                findViewById<TextView>(R.id.art_record_t_coupon).setTextColor(ContextCompat.getColor(this, R.color.lightGray))
                findViewById<ScrollView>(R.id.art_point_area).visibility = View.GONE
                findViewById<LinearLayout>(R.id.art_passport_area).visibility = View.VISIBLE
            }
            // T_COUPON is the other type, besides COUPON, that sets the adapter flag in
            // showRecordRecycler.
            CouponEventType.T_COUPON -> {
                findViewById<TextView>(R.id.art_record_point).background = null
                findViewById<TextView>(R.id.art_record_point).setTextColor(ContextCompat.getColor(this, R.color.lightGray))
                findViewById<TextView>(R.id.art_record_redeem).background = null
                findViewById<TextView>(R.id.art_record_redeem).setTextColor(ContextCompat.getColor(this, R.color.lightGray))
                findViewById<TextView>(R.id.art_record_favorite).background = null
                findViewById<TextView>(R.id.art_record_favorite).setTextColor(ContextCompat.getColor(this, R.color.lightGray))
                findViewById<TextView>(R.id.art_record_checkin).background = null
                findViewById<TextView>(R.id.art_record_checkin).setTextColor(ContextCompat.getColor(this, R.color.lightGray))
                findViewById<TextView>(R.id.art_record_share).background = null
                findViewById<TextView>(R.id.art_record_share).setTextColor(ContextCompat.getColor(this, R.color.lightGray))
                findViewById<TextView>(R.id.art_record_weblink).background = null
                findViewById<TextView>(R.id.art_record_weblink).setTextColor(ContextCompat.getColor(this, R.color.lightGray))
                findViewById<TextView>(R.id.art_record_t_coupon).background =
                    ContextCompat.getDrawable(this, R.drawable.record_btn_bg)
                findViewById<TextView>(R.id.art_record_t_coupon).setTextColor(ContextCompat.getColor(this, R.color.gold))
                findViewById<ScrollView>(R.id.art_point_area).visibility = View.GONE
                findViewById<LinearLayout>(R.id.art_passport_area).visibility = View.VISIBLE
            }
            else -> {}
        }
    }

    /**
     * Binds pointRecords to the record list with a new layout manager and adapter each time.
     */
    fun showRecordRecycler() {
        // A span count of 1 makes the grid a single vertical column.
        val layoutManager = GridLayoutManager(this, 1)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        findViewById<RecyclerView>(R.id.recycler_art_passport).layoutManager =
            layoutManager
        // The third argument is true only for the COUPON and T_COUPON tabs and false for the other
        // four record tabs.
        val memberAdapter = ArtEventAdapter(this, pointRecords, (recordType == CouponEventType.COUPON) || (recordType== CouponEventType.T_COUPON))
        findViewById<RecyclerView>(R.id.recycler_art_passport).adapter = memberAdapter
    }

    /**
     * Loads the records for the current non-point tab.
     */
    fun fetchActivityRecords() {
        // The list and count are reset before the request, so a failed or empty response leaves
        // nothing from the previous tab.
        pointRecords.clear()
        mVoucherUsedCount = 0
        // Runs only when FavoriteUsedCallback invokes it. It appends the received rows, shows the
        // count, and then shows either the empty area or the list.
        val dataCallback: (List<ArtPassportListData>) -> Unit = { records ->
            for (data in records) {
                pointRecords.add(data)
            }

            findViewById<TextView>(R.id.art_redeem_count).text = CommonUtil.toSpanned(getString(R.string.passport_redeem_count, mVoucherUsedCount))
            logMessage("Favorite used list size: ${pointRecords.size}")
            if (pointRecords.isEmpty()) {
                // An empty result shows the empty area and leaves the recycler untouched.
                findViewById<ConstraintLayout>(R.id.art_passport_empty_area).visibility = View.VISIBLE
            } else {
                findViewById<ConstraintLayout>(R.id.art_passport_empty_area).visibility = View.GONE
                // Rebinds the adapter only when there are rows to show.
                showRecordRecycler()
            }

        }
        val loadingTxt = getString(R.string.loading)
        showLoading(this@ArtPassportActivity, loadingTxt)
        val a = getPref("authorization", "")
        // The request body is {"buttonid": …} holding the string form of recordType, which is how
        // the server is told which tab's records to return.
        val jsonData = JSONObject()
        jsonData.put("buttonid", recordType.toString())
        logMessage("activity record jsonData: $jsonData")
        val jsonStr = jsonData.toString()
        // The callback gets this activity and dataCallback; pointRecords is filled only when it
        // calls back.
        ApiRequests.shared.requestActivityRecord(a, jsonStr, FavoriteUsedCallback(this, dataCallback))
    }

    /**
     * Sets up the header, footer and tab listeners, then loads the default point tab.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_art_passport)

        val mButtonNormal = ContextCompat.getDrawable(this, R.drawable.member_coupon)
        val mButtonSelected = ContextCompat.getDrawable(this, R.drawable.member_coupon_selected)
        // Passes the normal and selected coupon drawables together with the footer coupon icon.
        setThemeImage(
            mButtonNormal,
            mButtonSelected,
            findViewById<ImageView>(R.id.image_foot_coupon)
        )
        // Header and footer buttons only navigate and do not touch this screen's state.
        findViewById<ImageView>(R.id.header_menu).setOnClickListener { showMenuDialog() }
        findViewById<ImageView>(R.id.header_message).setOnClickListener { openMessages() }
        findViewById<Button>(R.id.foot_favorite).setOnClickListener { openFavorites() }
        findViewById<Button>(R.id.foot_QRCode).setOnClickListener { openCouponOrItem() }
        findViewById<Button>(R.id.foot_art_event).setOnClickListener { openArtEvent() }
        findViewById<Button>(R.id.foot_map).setOnClickListener { openArtEventMap() }

        // Each tab listener sets recordType, then restyles, then fetches; the fetch and the
        // styling both read recordType, so this order must hold.
        findViewById<TextView>(R.id.art_record_point).setOnClickListener {
            recordType = CouponEventType.POINT
            updateTabStyles()
            // Only the point tab uses the marcom request; the six other tabs below use
            // fetchActivityRecords.
            fetchMarcomRecords()
        }

        findViewById<TextView>(R.id.art_record_redeem).setOnClickListener {
            recordType = CouponEventType.COUPON
            updateTabStyles()
            fetchActivityRecords()
        }
        findViewById<TextView>(R.id.art_record_favorite).setOnClickListener {
            recordType = CouponEventType.FAVORITE
            updateTabStyles()
            fetchActivityRecords()
        }
        findViewById<TextView>(R.id.art_record_checkin).setOnClickListener {
            recordType = CouponEventType.CHECK_IN
            updateTabStyles()
            fetchActivityRecords()
        }
        findViewById<TextView>(R.id.art_record_share).setOnClickListener {
            recordType = CouponEventType.SHARE
            updateTabStyles()
            fetchActivityRecords()
        }
        findViewById<TextView>(R.id.art_record_weblink).setOnClickListener {
            recordType = CouponEventType.WEBLINK
            updateTabStyles()
            fetchActivityRecords()
        }
        findViewById<TextView>(R.id.art_record_t_coupon).setOnClickListener {
            recordType = CouponEventType.T_COUPON
            updateTabStyles()
            fetchActivityRecords()
        }
        // Goes to the same screen as the foot_art_event button.
        findViewById<Button>(R.id.btn_all_event).setOnClickListener { openArtEvent() }

        // Loads points on start. recordType is still POINT here, so updateTabStyles highlights the
        // point tab and shows the point area.
        fetchMarcomRecords()
        updateTabStyles()
    }

    /**
     * Refreshes the message badge each time the screen comes back to the foreground, not just on
     * creation.
     */
    override fun onResume() {
        super.onResume()
        val amt = findViewById<TextView>(R.id.message_amount)
        updateMessageBadge(amt)
    }

    /**
     * super is not called, so Back goes through openHomeForRole instead of simply finishing this
     * activity.
     */
    override fun onBackPressed() {
        openHomeForRole()
    }

    override fun onPause() {
        super.onPause()
        // Uses fade_in for both the entering and the exiting animation.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_in)
    }

    companion object {
        /** callback 記錄 API 回應用 */
        fun logMessage(activity: ArtPassportActivity, message: String) {
            activity.logMessage(message)
        }
    }
}
