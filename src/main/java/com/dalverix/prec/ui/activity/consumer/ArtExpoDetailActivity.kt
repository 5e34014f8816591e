/*
 * Shows the detail screen for one event, fetched by the id and type passed in the launching
 * Intent, and lets the user favorite it, claim or check in with it, share it, open its links and
 * copy its code. onCreate copies the Intent extras into fields, wires the footer and action
 * buttons, then calls requestEventDetail. That call's network callback parses the reply and posts
 * showEventDetail to the UI thread, which decides which buttons and zones are visible. The flags
 * favorited, isAppDeal, isUsed, isExpire and fromArtEvent are shared between showEventDetail and
 * updateCheckoutZone, so the checkout zone only reflects server data once the detail has been
 * parsed. Claiming goes through requestUseActivity, either after a confirm dialog (discount mode)
 * or directly (check-in mode); a successful check-in stores timestamps in preferences and starts a
 * CountDownHelper that relabels the use button, and onDestroy cancels it.
 */
package com.dalverix.prec.ui.activity.consumer

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dalverix.prec.R
import com.dalverix.prec.network.dataModule.ActivityHistoryData
import com.dalverix.prec.network.dataModule.ActivityUseData
import com.dalverix.prec.network.dataModule.ActivityUseResult
import com.dalverix.prec.network.dataModule.ArtEventDetailData
import com.dalverix.prec.network.dataModule.ArtEventDetailResult
import com.dalverix.prec.ui.BaseActivity

import app.config.AppConfig
import app.adapter.ArtEventDetailAdapter
import app.api.ApiRequests
import app.config.model.CommonUtil
import app.config.model.CountDownHelper
import app.config.model.CouponEventType
import app.config.model.PartyType

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import java.io.IOException

class ArtExpoDetailActivity : BaseActivity() {
    /**
     * Starts from the server's favorite flag in showEventDetail and is flipped only after an
     * addFavorite or removeFavorite callback reports success.
     */
    private var favorited = false
    /**
     * Set true only when the detail result has appDeal equal to "Y"; nothing sets it back to
     * false, so a later refetch keeps it true.
     */
    private var isAppDeal: Boolean = false
    /**
     * Set true only when the result's appDeal is non-empty and its used field equals "Y"; read by
     * updateCheckoutZone.
     */
    private var isUsed: Boolean = false
    private var fromArtEvent = false
    private var fromArtExpo = false
    /**
     * Comes from the Intent, not from the server; in updateCheckoutZone it removes the checkout
     * click and shows the shop checkout text.
     */
    private var isExpire = false
    /**
     * Assigned only by startCountDown, so onDestroy must check isInitialized before cancelling.
     */
    private lateinit var timer: CountDownHelper
    private var eventId = ""
    private var title = ""
    private var eventType = ""
    /**
     * JSON body supplied by the launcher; when non-empty, requestUseActivity sends it as is
     * instead of building ActivityUseData from eventId, the use button is shown, and the action
     * button layout is hidden.
     */
    private var useCouponData = ""
    private var category = ""
    /**
     * Defaults to true; true means claim after a confirm dialog, false means check in directly and
     * run the block countdown.
     */
    private var isDiscount = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.content_art_expo_detail)

        // The footer extra defaults to 3; each value picks a light/dark icon pair for the same
        // footer ImageView.
        when (intent.getIntExtra("footer", 3)) {
            1 -> findViewById<ImageView>(R.id.image_foot_coupon).also {
                setThemeImage(getDrawable(R.drawable.ic_art_event), getDrawable(R.drawable.ic_art_event_dark), it)
            }
            2 -> findViewById<ImageView>(R.id.image_foot_coupon).also {
                setThemeImage(getDrawable(R.drawable.ic_art_event_ticket), getDrawable(R.drawable.ic_art_event_ticket_dark), it)
            }
            3 -> findViewById<ImageView>(R.id.image_foot_coupon).also {
                setThemeImage(getDrawable(R.drawable.ic_art_ticket), getDrawable(R.drawable.ic_art_ticket_dark), it)
            }
            4 -> findViewById<ImageView>(R.id.image_foot_coupon).also {
                setThemeImage(getDrawable(R.drawable.ic_art_store), getDrawable(R.drawable.ic_art_store_dark), it)
            }
        }
        // Calls setThemeImage on the same footer ImageView again after the footer choice above,
        // using only the user role.
        if (userRole == PartyType.STORE) {
            findViewById<ImageView>(R.id.image_foot_coupon).also {
                setThemeImage(getDrawable(R.drawable.ic_coupon_in), getDrawable(R.drawable.ic_coupon_in_dark), it)
            }
        } else {
            findViewById<ImageView>(R.id.image_foot_coupon).also {
                setThemeImage(getDrawable(R.drawable.ic_art_ticket), getDrawable(R.drawable.ic_art_ticket_dark), it)
            }
        }
        // Missing extras become empty strings, so the detail request and favorite calls still run,
        // with empty values.
        eventId = intent.getStringExtra("id") ?: ""
        title = intent.getStringExtra("title") ?: ""
        eventType = intent.getStringExtra("type") ?: ""
        fromArtEvent = intent.getBooleanExtra("isFromArtEvent", false)
        fromArtExpo = intent.getBooleanExtra("isFromArtExpo", false)
        category = intent.getStringExtra("category") ?: ""
        isExpire = intent.getBooleanExtra("isExpire", false)
        useCouponData = intent.getStringExtra("useCouponData") ?: ""
        isDiscount = intent.getBooleanExtra("isDiscount", true)

        // Clips the image to its view outline, so a shaped background (such as rounded corners)
        // also shapes the image.
        findViewById<ImageView>(R.id.image_discount).clipToOutline = true
        // The request runs asynchronously; the listeners below are set before any result arrives.
        requestEventDetail()
        findViewById<ImageView>(R.id.header_back).setOnClickListener { navigateBack() }
        findViewById<ImageView>(R.id.header_menu).setOnClickListener { showMenuDialog() }

        findViewById<Button>(R.id.btn_art_favorite_favor).setOnClickListener {
            // Adding is refused up front for a logged-out user on category EC or EXP; every other
            // case goes to the server.
            if (!favorited) {
                if (!AppConfig.loggedIn && (category == "EC" || category == "EXP")) {
                    showFavoriteFailDialog()
                } else {
                    // The reload flag is saved before the call, whether or not adding succeeds.
                    savePrefString("isReload", "Y")
                    addFavorite(eventType, eventId) {
                        if (it) {
                            favorited = true
                            updateCheckoutZone()
                            Toast.makeText(this, getString(R.string.promotion_add_fav_zone_alert), Toast.LENGTH_LONG).show()
                            findViewById<Button>(R.id.btn_art_favorite_favor).background = getDrawable(R.drawable.round_button_hot_line)
                            findViewById<Button>(R.id.btn_art_favorite_favor).text = getString(R.string.promotion_remove_to_favor)
                        }
                    }
                }

            } else if (category != "GEN") {
                // Removal runs only when the category is not GEN; for GEN, clicking an already
                // favorited event does nothing.
                removeFavorite(eventType, eventId) {
                    if (it) {
                        favorited = false
                        updateCheckoutZone()
                        findViewById<Button>(R.id.btn_art_favorite_favor).background = getDrawable(R.drawable.round_button_line)
                        findViewById<Button>(R.id.btn_art_favorite_favor).text = getString(R.string.promotion_add_to_favor)
                    }
                }
            }
        }
        // Discount mode asks for confirmation first; check-in mode calls requestUseActivity
        // immediately.
        findViewById<Button>(R.id.btn_use_coupon).setOnClickListener {
            if (isDiscount) {
                showCheckoutConfirm()
            } else {
                requestUseActivity()
            }
        }
        findViewById<Button>(R.id.foot_favorite).setOnClickListener {
            // A stored isStore of "Y" swaps the footer targets: store users get income, messages
            // and coupon screens, others get favorites, coupon and art event screens.
            if (getPref("isStore", "N") == "Y") {
                openStoreIncome()
            } else {
                openFavorites()
            }
        }
        findViewById<Button>(R.id.foot_QRCode).setOnClickListener {
            if (getPref("isStore", "N") == "Y") {
                openMessages()
            } else {
                openCouponOrItem()
            }
        }
        findViewById<Button>(R.id.foot_art_event).setOnClickListener { if (getPref("isStore", "N") == "Y") openCouponOrItem() else openArtEvent() }
        findViewById<Button>(R.id.foot_map).setOnClickListener { openArtEventMap() }
        findViewById<Button>(R.id.foot_account_info).setOnClickListener { openPassportOrAccount() }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The timer exists only if a countdown was started, so the guard avoids touching an
        // uninitialized lateinit field.
        if (this::timer.isInitialized) {
            timer.timer.cancel()
        }
    }

    /**
     * Posts eventType and eventId as JSON. A network failure, a non-success HTTP status, code 9999
     * or any code other than 0000 shows a dialog whose dismissal finishes the activity, so the
     * screen never stays open without data.
     */
    private fun requestEventDetail() {
        val authorization = getPref("authorization", "")
        val j = Gson().toJson(ArtEventDetailData(eventType, eventId))
        showLoading(this, getString(R.string.loading))

        ApiRequests.shared.postAuthorizedBodyP(authorization, j, object : Callback {
            override fun onFailure(call: Call, e: IOException) {  //网络请求错误监听
                hideLoading()
                showMessageDialog(getString(R.string.network_error)) { dialog, _ ->
                    dialog.dismiss()
                    finish()
                }
                logMessage("(requestEventDetail)fail :" + e.message)
            }

            override fun onResponse(call: Call, response: Response) { //网络请求成功获取数据
                hideLoading()

                if (!response.isSuccessful) {
                    showMessageDialog(getString(R.string.response_error)) { dialog, _ ->
                        dialog.dismiss()
                        finish()
                    }
                    // The body is read here only for logging; an OkHttp response body can be
                    // consumed once.
                    logMessage("(requestEventDetail)response: ${response.body?.string()}")
                } else {
                    val result: String? = response.body?.string()
                    logMessage("(requestEventDetail)success response: $result")
                    val event = Gson().fromJson<ArtEventDetailResult>(result, object : TypeToken<ArtEventDetailResult>() {}.type)
                    val isZh = CommonUtil.getLanguageCode() == "CN"
                    // Picks the Chinese message when the language code is "CN"; otherwise it uses
                    // msgEn, falling back to msg when msgEn is null or empty.
                    val msg = if (isZh) event.msg else if (event.msgEn.isNullOrEmpty()) event.msg else event.msgEn

                    when (event.code) {
                        "0000" -> {
                            // These flags are set before showEventDetail is posted, so
                            // updateCheckoutZone, called from there, sees them.
                            val appDeal = event.result.appDeal
                            if (!appDeal.isNullOrEmpty() && "Y" == appDeal) {
                                isAppDeal = true
                            }
                            if (!appDeal.isNullOrEmpty() && "Y" == event.result.used) {
                                isUsed = true
                            }
                            // showEventDetail changes views, so it is posted to the UI thread from
                            // the network callback.
                            runOnUiThread { showEventDetail(event) }
                        }
                        "9999" -> {
                            showMessageDialog(getString(R.string.response_error)) { dialog, _ ->
                                dialog.dismiss()
                                finish()
                            }
                        }
                        else -> {
                            showMessageDialog(msg) { dialog, _ ->
                                dialog.dismiss()
                                finish()
                            }
                        }
                    }
                }
            }
        })
    }

    private fun showEventDetail(event: ArtEventDetailResult) {
        val data = event.result
        // The use button's visibility depends only on useCouponData; in check-in mode its label is
        // either a running countdown or the check-in text.
        if (useCouponData.isEmpty()) {
            findViewById<Button>(R.id.btn_use_coupon).visibility = View.GONE
        } else {
            findViewById<Button>(R.id.btn_use_coupon).visibility = View.VISIBLE
            if (isDiscount) {
                findViewById<Button>(R.id.btn_use_coupon).text = getString(R.string.promotion_detail_use_coupon)
            } else {
                val checkInBlockTime = getPrefLong("checkInBlockTime")
                val lastCheckInTime = getPrefLong("checkInTime")
                val now = System.currentTimeMillis()
                // Seconds since the last stored check-in. Example: a block time of 30 and a
                // check-in 12 s ago gives a duration of 12, which is below 30, so the countdown
                // starts at 18.
                val duration = (now - lastCheckInTime) / 1000
                if (duration < checkInBlockTime) {
                    startCountDown(checkInBlockTime.toInt() - duration.toInt())
                } else {
                    findViewById<Button>(R.id.btn_use_coupon).text = getString(R.string.promotion_detail_check_in)
                }
            }
        }
        // Each server button entry can reveal one action button, matched by buttonId; entries with
        // other ids are ignored, and buttons without a matching entry keep their layout
        // visibility.
        data.buttons?.also {
            logMessage("buttonList size: ${it.size}")
            for (bu in it) {
                if (bu.buttonId == CouponEventType.CHECK_IN.toString()) {
                    // Check-in appears only for consumers whose entry has a non-null history list;
                    // it is hidden again in check-in mode with useCouponData, because the use
                    // button then performs the check-in.
                    if (userRole == PartyType.CONSUMER && bu.historyList != null) {
                        findViewById<Button>(R.id.btn_art_checkin).visibility = View.VISIBLE
                        if (!isDiscount && useCouponData.isNotEmpty()) {
                            findViewById<Button>(R.id.btn_art_checkin).visibility = View.GONE
                        }
                        findViewById<Button>(R.id.btn_art_checkin).setOnClickListener {
                            startActivity(Intent(this, CouponSelectActivity::class.java))
                            finish()
                        }
                    }
                } else if (bu.buttonId == CouponEventType.COUPON.toString()) {
                    // For consumers, a non-empty history list means already claimed: in discount
                    // mode the use button turns gray, disabled and labelled existing, and the scan
                    // button shows the history balloon. An empty list opens CouponSelectActivity
                    // and finishes this screen.
                    if (userRole == PartyType.CONSUMER) {
                        bu.historyList?.also { historyList ->
                            findViewById<Button>(R.id.btn_art_scan).visibility = View.VISIBLE
                            if (isDiscount && useCouponData.isNotEmpty()) {
                                findViewById<Button>(R.id.btn_art_scan).visibility = View.GONE
                            }
                            if (historyList.isNotEmpty()) {
                                if (isDiscount) {
                                    findViewById<Button>(R.id.btn_use_coupon).background = ContextCompat.getDrawable(this, R.drawable.round_button_gray)
                                    findViewById<Button>(R.id.btn_use_coupon).text = getString(R.string.activity_existing)
                                    findViewById<Button>(R.id.btn_use_coupon).isEnabled = false
                                }
                                findViewById<Button>(R.id.btn_art_scan).background = ContextCompat.getDrawable(this, R.drawable.round_button_hot_line)
                                findViewById<Button>(R.id.btn_art_scan).text = getString(R.string.activity_existing)
                                findViewById<Button>(R.id.btn_art_scan).setOnClickListener {
                                    val buttonArtScan = findViewById<Button>(R.id.btn_art_scan)
                                    showHistoryBalloon(this, historyList, buttonArtScan)
                                }
                            } else {
                                findViewById<Button>(R.id.btn_art_scan).setOnClickListener {
                                    startActivity(Intent(this, CouponSelectActivity::class.java))
                                    finish()
                                }
                            }
                        }
                    }
                } else if (bu.buttonId == CouponEventType.SHARE.toString()) {
                    // Share is shown only for a non-empty url; each click records a SHARE event
                    // before sharing the url text.
                    val url = bu.url
                    if (!TextUtils.isEmpty(url)) {
                        findViewById<Button>(R.id.btn_art_share).visibility = View.VISIBLE
                        findViewById<Button>(R.id.btn_art_share).setOnClickListener {
                            updateClickEvent("SHARE")
                            url?.let { it1 -> shareText(it1) }
                        }
                    }
                } else if (bu.buttonId == CouponEventType.WEBLINK.toString()) {
                    val url = bu.url
                    if (!TextUtils.isEmpty(url)) {
                        findViewById<Button>(R.id.btn_art_web_link).visibility = View.VISIBLE
                        findViewById<Button>(R.id.btn_art_web_link).setOnClickListener {
                            updateClickEvent("WEBLINK")
                            val intent = Intent(Intent.ACTION_VIEW)
                            intent.data = Uri.parse(url)
                            // startActivity throws if no app can open the URL; the exception is
                            // caught and the click does nothing.
                            try {
                                startActivity(intent)
                            } catch (ignored: Exception) {

                            }
                        }
                    }
                } else if (bu.buttonId == CouponEventType.FAVORITE.toString()) {
                    if (userRole == PartyType.CONSUMER) {
                        // favorited comes from the server only when a FAVORITE entry exists and
                        // the user is a consumer; a missing flag counts as "N".
                        favorited = (data.favorite ?: "N") == "Y"
                        findViewById<Button>(R.id.btn_art_favorite_favor).visibility = View.VISIBLE
                        if (favorited) {
                            findViewById<Button>(R.id.btn_art_favorite_favor).background = getDrawable(R.drawable.round_button_hot_line)
                            findViewById<Button>(R.id.btn_art_favorite_favor).text = getString(R.string.promotion_remove_to_favor)
                            // The checkout zone is refreshed only for an already favorited event.
                            updateCheckoutZone()
                        }
                    }
                } else if (bu.buttonId == CouponEventType.T_COUPON.toString()) {
                    // For a ticket entry with history, the button shows the bought history; with
                    // an empty history it opens the url in a browser, and does nothing if the url
                    // is empty.
                    val url = bu.url
                    bu.historyList?.also { historyList ->
                        findViewById<Button>(R.id.btn_art_bought).visibility = View.VISIBLE
                        if (historyList.isNotEmpty()) {
                            findViewById<Button>(R.id.btn_art_bought).background = ContextCompat.getDrawable(this, R.drawable.round_button)
                            findViewById<Button>(R.id.btn_art_bought).text = getString(R.string.activity_check_bought)
                            findViewById<Button>(R.id.btn_art_bought).setOnClickListener {
                                val buttonArtBought = findViewById<Button>(R.id.btn_art_bought)
                                showHistoryBalloon(this, historyList, buttonArtBought)
                            }
                        } else {
                            findViewById<Button>(R.id.btn_art_bought).setOnClickListener {
                                if (!TextUtils.isEmpty(url)) {
                                    val i = Intent(Intent.ACTION_VIEW)
                                    i.data = Uri.parse(url)
                                    try { startActivity(i) } catch (ignored: Exception) { }
                                }
                            }
                        }
                    }
                }
            }
            // This check sits inside the buttons block, so the whole action layout is hidden only
            // when the server sent a button list and useCouponData is present.
            if (useCouponData.isNotEmpty()) {
                findViewById<LinearLayout>(R.id.actionButtonLayout).visibility = View.GONE
            }
        }

        // The code zone shows the code (or the used text when used is "Y") when ecPcode is present
        // and the screen was not opened from an art event. Without a code, appDeal "Y" shows the
        // deal text; otherwise the zone keeps its layout visibility.
        if (!data.ecPcode.isNullOrEmpty() && !fromArtEvent) {
            if (!data.used.isNullOrEmpty() && "Y" == data.used) {
                findViewById<TextView>(R.id.text_pcode).text = getString(R.string.promotion_coupon_used)
                findViewById<TextView>(R.id.text_pcode).setTextColor(ContextCompat.getColor(this, R.color.colorTextDarkGray))
                findViewById<ImageView>(R.id.image_pcode).visibility = View.GONE
            } else {
                findViewById<TextView>(R.id.text_pcode).text = data.ecPcode
                findViewById<TextView>(R.id.text_pcode).setTextColor(ContextCompat.getColor(this, R.color.colorTextRed))
                findViewById<ImageView>(R.id.image_pcode).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.image_pcode).setOnClickListener {
                    val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                    // Copies the raw code to the clipboard as plain text, then confirms with a
                    // Snackbar.
                    val clip = ClipData.newPlainText("label", data.ecPcode)
                    clipboard.setPrimaryClip(clip)
                    Snackbar.make(findViewById(android.R.id.content), getString(R.string.alert_pcode_copy), Snackbar.LENGTH_SHORT).show()
                }
            }
            findViewById<RelativeLayout>(R.id.text_pcode_zone).visibility = View.VISIBLE
        } else if (data.ecPcode.isNullOrEmpty() && "Y" == data.appDeal) {
            findViewById<TextView>(R.id.text_pcode).text = getString(R.string.promotion_pcode_deal)
            findViewById<TextView>(R.id.text_pcode).setTextColor(ContextCompat.getColor(this, R.color.colorTextDarkGray))
            findViewById<ImageView>(R.id.image_pcode).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.text_pcode_zone).visibility = View.VISIBLE
        }

        if (data.imageUrl.isNullOrEmpty()) {
            findViewById<RelativeLayout>(R.id.discount_zone).visibility = View.GONE
        } else {
            findViewById<RelativeLayout>(R.id.discount_zone).visibility = View.VISIBLE
            // The image is decoded at no more than 1600x1100 and kept out of the memory cache. The
            // listener returns false, so Glide still does its normal handling of placeholder and
            // result.
            try {
                Glide.with(this)
                    .load(data.imageUrl)
                    .placeholder(R.drawable.ic_coupon)
                    .skipMemoryCache(true)
                    .override(1600, 1100)
                    .listener(object : RequestListener<Drawable> {
                        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                            // A failed load hides the image zone again after it was made visible
                            // above.
                            findViewById<RelativeLayout>(R.id.discount_zone).visibility = View.GONE
                            logMessage("載入${data.title}(${eventId})圖片失敗(${data.imageUrl}): $e")
                            logException(e, "載入${data.title}(${eventId})圖片失敗(${data.imageUrl})")
                            return false
                        }

                        override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                            logMessage("圖片載入成功")
                            return false
                        }
                    })
                    .into(findViewById<ImageView>(R.id.image_discount))
            } catch (e: Exception) {
                logException(e, "載入圖片失敗(${data.imageUrl})")
            }
        }

        // The list sits inside the outer ScrollView, so the page scrolls as a whole.
        val layoutManager = object : LinearLayoutManager(this) {    //停用RecyclerView自身的垂直捲動
            override fun canScrollVertically(): Boolean {
                return false
            }
        }
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        findViewById<RecyclerView>(R.id.recycler_detail).layoutManager = layoutManager
        val dividerItemDecoration = DividerDecoration(getDrawable(R.drawable.recyclerview_divider)!!)
        // The divider is added only once, so refetching the detail after a claim does not stack
        // dividers.
        if (findViewById<RecyclerView>(R.id.recycler_detail).itemDecorationCount == 0) findViewById<RecyclerView>(R.id.recycler_detail).addItemDecoration(dividerItemDecoration)
        try {
            // Null title or body lists become empty lists before they reach the adapter.
            val titleList = data.title ?: listOf()
            val bodyList = data.body ?: listOf()
            val artEventDetailAdapter = ArtEventDetailAdapter(this, titleList, bodyList)
            findViewById<RecyclerView>(R.id.recycler_detail).adapter = artEventDetailAdapter
        } catch (e: Exception) {
            logException(e, "查詢Detail(${eventId})錯誤: $data")
        }
        // Each render returns the page to the top.
        findViewById<ScrollView>(R.id.scrollView).smoothScrollTo(0, 0)
    }

    /**
     * Acts only for a favorited app deal that was not opened from an art event. Used shows the
     * used text with no click, expired shows the checkout text with no click, and otherwise a
     * click opens the confirm dialog. It never hides the zone, so unfavoriting leaves it as it
     * was.
     */
    private fun updateCheckoutZone() {
        if (favorited) {
            if (isAppDeal && !fromArtEvent) {
                findViewById<RelativeLayout>(R.id.text_checkout_zone).visibility = View.VISIBLE
                if (isUsed) {
                    findViewById<RelativeLayout>(R.id.text_checkout_zone).setOnClickListener(null)
                    findViewById<TextView>(R.id.text_checkout).text = getString(R.string.promotion_coupon_used)
                } else if (isExpire) {
                    findViewById<RelativeLayout>(R.id.text_checkout_zone).setOnClickListener(null)
                    findViewById<TextView>(R.id.text_checkout).text = getString(R.string.promotion_shop_checkout)
                } else {
                    findViewById<RelativeLayout>(R.id.text_checkout_zone).setOnClickListener { showCheckoutConfirm() }
                }
            }
        }
    }

    private fun showCheckoutConfirm() {    //確定領取票券
        // The dialog is not cancelable, so it closes only through its confirm or cancel button.
        val inflater = LayoutInflater.from(this).inflate(R.layout.alert_coupon_checkout, null)
        val dialog = AlertDialog.Builder(this).setView(inflater)
        dialog.setCancelable(false)
        val alertDialog = dialog.show()
        // A transparent window background lets the inflated layout's own shape show.
        alertDialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val i = inflater.findViewById<TextView>(R.id.coupon_content)
        val checkout1 = getString(R.string.art_favorite_checkout_confirm_message)
        i.text = CommonUtil.toSpanned(checkout1)

        inflater.findViewById<TextView>(R.id.btn_confirm).setOnClickListener {
            alertDialog.dismiss()
            requestUseActivity()
        }

        inflater.findViewById<TextView>(R.id.btn_cancel).setOnClickListener {
            alertDialog.dismiss()
        }
    }

    private fun requestUseActivity() {    //領取票券
        val authorization = getPref("authorization", "")
        val useCoupon = ActivityUseData(eventId)
        // A non-empty useCouponData is sent verbatim; otherwise the body is built from eventId
        // alone.
        val j = if (useCouponData.isNotEmpty()) useCouponData else Gson().toJson(useCoupon)
        showLoading(this, getString(R.string.loading))
        ApiRequests.shared.postAuthorizedBodyV(authorization, j, object : Callback {
            override fun onFailure(call: Call, e: IOException) {  //網路請求錯誤監聽
                hideLoading()
                showMessage(getString(R.string.network_error))
                logMessage("(requestUseActivity)fail :" + e.message)
            }

            override fun onResponse(call: Call, response: Response) { //網路請求成功獲取數據
                hideLoading()
                if (!response.isSuccessful) {
                    showMessage(getString(R.string.response_error))
                    logMessage("(requestUseActivity)response: ${response.body?.string()}")
                } else {
                    val result: String? = response.body?.string()
                    logMessage("(requestUseActivity)success response: $result")
                    val event = Gson().fromJson<ActivityUseResult>(result, object : TypeToken<ActivityUseResult>() {}.type)

                    val isZh = CommonUtil.getLanguageCode() == "CN"
                    val msg: String = if (isZh) event.msg else if (event.msgEn.isNullOrEmpty()) event.msg else event.msgEn
                    when (event.code) {
                        "0000" -> {
                            showMessageDialog(msg) { dialog, _ ->
                                dialog.dismiss()
                                // Discount mode refetches the detail so the history and used state
                                // redraw. Check-in mode stores the current time and the block time
                                // (30 when the result or field is missing), and starts the
                                // countdown unless the block time is 0.
                                if (isDiscount) {
                                    requestEventDetail()
                                } else {
                                    val checkInBlockTime: Int = event.result?.checkInBlockTime ?: 30
                                    savePrefLong("checkInTime", System.currentTimeMillis())
                                    savePrefLong("checkInBlockTime", checkInBlockTime.toLong())
                                    if (checkInBlockTime != 0) startCountDown(checkInBlockTime)
                                }
                            }
                        }
                        "0004" -> logout(true)
                        "0500" -> showMessage(msg)
                        "4004" -> logout(true)
                        "9999" -> showMessage(getString(R.string.response_error))
                        else -> showMessage(msg)
                    }
                }
            }
        })
    }

    /**
     * Records a button click on the server without showing a loading dialog. Only codes 0000 and
     * 0500 are logged; other codes are ignored, while network and HTTP errors still show a
     * message.
     */
    private fun updateClickEvent(btnType: String) { //更新使用者操作紀錄
        val authorization = getPref("authorization", "")
        val data = ActivityHistoryData(eventId, btnType)
        val j = Gson().toJson(data)
        ApiRequests.shared.postAuthorizedBodyV(authorization, j, object : Callback {
            override fun onFailure(call: Call, e: IOException) {  //網路請求錯誤監聽
                hideLoading()
                showMessage(getString(R.string.network_error))
                logMessage("(updateClickEvent)fail :" + e.message)
            }

            override fun onResponse(call: Call, response: Response) {
                hideLoading()
                if (!response.isSuccessful) {
                    showMessage(getString(R.string.response_error))
                    logMessage("(updateClickEvent)response: ${response.body?.string()}")
                } else {
                    val result: String? = response.body?.string()
                    logMessage("(updateClickEvent)success response: $result")
                    val event = Gson().fromJson<ActivityUseResult>(result, object : TypeToken<ActivityUseResult>() {}.type)
                    val isZh = CommonUtil.getLanguageCode() == "CN"
                    val msg = if (isZh) event.msg else if (event.msgEn.isNullOrEmpty()) event.msg else event.msgEn
                    when (event.code) {
                        "0000" -> logMessage("(updateClickEvent)success : $btnType")
                        "0500" -> logMessage("(updateClickEvent) ${event.msg}")
                    }
                }
            }
        })
    }

    private fun navigateBack() {
        // Coming from the expo list, this relaunches ArtExpoActivity with the same type and title
        // and finishes; otherwise it just finishes. The back key also goes through here.
        if (fromArtExpo) {
            startActivityAndFinish(Intent(this, ArtExpoActivity::class.java).apply {
                putExtra("type", eventType)
                putExtra("title", title)
            })
        } else {
            finish()
        }
    }

    /**
     * Adds a bottom gap equal to the divider's height under every item except the adapter's last
     * one, and onDraw paints the divider across the full width into that gap.
     */
    private inner class DividerDecoration(private val divider: Drawable) : RecyclerView.ItemDecoration() {
        private val bounds = Rect()
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            // Comparing with itemCount - 1 leaves no gap under the final item.
            if (parent.getChildAdapterPosition(view) < parent.adapter!!.itemCount - 1)
                outRect.set(0, 0, 0, divider.intrinsicHeight)
        }

        override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            val left = 0
            val right = parent.width
            // Stops one short of childCount, so the last visible child gets no divider.
            for (i in 0 until parent.childCount - 1) {
                val child = parent.getChildAt(i)
                parent.getDecoratedBoundsWithMargins(child, bounds)
                // Adding translationY keeps the divider attached to items while they animate.
                val bottom = bounds.bottom + Math.round(child.translationY)
                val top = bottom - divider.intrinsicHeight
                divider.setBounds(left, top, right, bottom)
                divider.draw(canvas)
            }
        }
    }

    /**
     * Maps each tick value into one of three bands before formatting. Example: with a block time
     * of 100 and falling ticks, 100 to 41 show 60 down to 1; 40 to 31 fall in 31..60 and show 10
     * down to 1; from 30 on, the value is shown as is and isPassForty is set. With a block time of
     * 30, the first two bands are empty from the start.
     */
    private fun startCountDown(checkInBlockTime: Int) {
        timer = CountDownHelper(checkInBlockTime, object : CountDownHelper.Listener {
            // Caches the last shown text, so the button is relabeled only when the formatted
            // string changes.
            var displayTime = ""
            var isPassForty = false

            override fun onTick(it: Long) {
                if (it.toInt() in 41..checkInBlockTime) {
                    val downTimeStr = CommonUtil.formatDownTime(it.toInt() - 40)
                    if (displayTime != downTimeStr) {
                        displayTime = downTimeStr
                        findViewById<Button>(R.id.btn_use_coupon).text = displayTime
                    }
                } else if (it.toInt() in 31..(checkInBlockTime - if (isPassForty) 21 else 40)) {
                    val downTimeStr = CommonUtil.formatDownTime(it.toInt() - 30)
                    if (displayTime != downTimeStr) {
                        displayTime = downTimeStr
                        findViewById<Button>(R.id.btn_use_coupon).text = displayTime
                    }
                } else {
                    isPassForty = true
                    val downTimeStr = CommonUtil.formatDownTime(it.toInt())
                    if (displayTime != downTimeStr) {
                        displayTime = downTimeStr
                        findViewById<Button>(R.id.btn_use_coupon).text = displayTime
                    }
                }
            }

            override fun onFinish() {
                // When the countdown ends, the button returns to the check-in label.
                findViewById<Button>(R.id.btn_use_coupon).text = getString(R.string.promotion_detail_check_in)
            }
        })
        timer.timer.start()
    }

    override fun onPause() {
        super.onPause()
        // Replaces the transition with the no-animation resource when the screen pauses.
        overridePendingTransition(R.anim.no_animation, R.anim.no_animation)
    }

    override fun onBackPressed() {
        navigateBack()
    }
}
