/*
 * Runs a two-tab screen: a coupon tab that requests a coupon lottery result and lists merged
 * coupon spending, and a favourites tab that lists art categories with voucher and favourite
 * counts. Each request sends the stored authorization token, parses the JSON with Gson inside an
 * OkHttp callback, picks the Chinese or English message and branches on the result code.
 * acquireCoupon saves lotteryStatus as consumerStatus, which onCreate and onResume read to choose
 * the button state and what to refresh. At startup a server config check either forces a store
 * update or starts the favourites load, and a ten minute timer requests a consent popup again.
 */
package com.dalverix.prec.ui.activity.consumer

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Spannable
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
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

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.google.gson.Gson
import com.dalverix.prec.R
import com.dalverix.prec.network.dataModule.AcquireCouponResult
import com.dalverix.prec.network.dataModule.ArtEventDetailResult
import com.dalverix.prec.network.dataModule.CouponOverviewResult
import com.dalverix.prec.network.dataModule.NextAccountResult
import com.dalverix.prec.network.dataModule.ServerConfigResult
import com.dalverix.prec.ui.BaseActivity

import app.config.AppConfig
import app.adapter.ArtTypeAdapter
import app.adapter.ConsumptionAdapter
import app.adapter.FavoriteTypeData
import app.consumer.coupon.CouponRunnables
import app.consumer.coupon.ConsumptionClickHandler
import app.consumer.coupon.NextAccountCallback
import app.config.model.CommonUtil
import app.config.model.CouponConsumption
import app.config.model.MessageCategory
import app.api.ApiRequests

import java.io.IOException
import java.util.ArrayList

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Holds the state shared by the lifecycle methods, the network callbacks and the click handlers.
 * The two lists below are handed to RecyclerView adapters by reference, so they are cleared and
 * refilled rather than replaced.
 */
class FavoriteActivity : BaseActivity() {

    /**
     * Set in onCreate by an identity comparison of AppConfig.selectedFilter with
     * MessageCategory.FAVORITE. showPersonalInfoDialog requests the consent popup only while this
     * is true.
     */
    var isFavoriteHome = false
    /**
     * Toggled by the consent checkbox. onAgreeClick refuses to continue while it is false.
     */
    internal var agreementChecked: Boolean = false
    /**
     * Incremented once per timer tick, so it rises by roughly one per second while a consent timer
     * runs.
     */
    internal var tickCount: Int = 0
    /**
     * Holds at most one consent timer. Each place that starts a new timer cancels the previous one
     * first, and onPause, onAgreeClick, onDisagreeConfirm and onFinish also cancel it.
     */
    private var timer: CountDownTimer? = null

    /**
     * Shared with ArtTypeAdapter in setupArtTypeList. ArtTypeListCallback clears and refills it
     * before each rebuild.
     */
    private val artTypeList = ArrayList<FavoriteTypeData>()
    /**
     * Shared with ConsumptionAdapter in initCoupon. showCouponOverview clears and refills it on
     * every successful overview response.
     */
    private val couponList = ArrayList<CouponConsumption>()

    /**
     * Tracks which tab is visible so that onResume refreshes only that tab's data. The tab
     * handlers only flip this flag and the views; they load nothing themselves.
     */
    private var couponTabSelected = true

    /**
     * Chooses the dialog in showResultDialog. BINGO and NOT share one layout and differ only in
     * the icon, while NO_DATA uses a two-button dialog.
     */
    enum class ResultType {
        BINGO, NOT, NO_DATA
    }

    override fun onPause() {
        super.onPause()
        // Uses the same no-move animation for both enter and exit, so leaving this screen shows no
        // visible transition.
        overridePendingTransition(R.anim.activity_do_not_move_animation, R.anim.activity_do_not_move_animation)
        timer?.cancel() // onResume asks for the popup again, which starts a new timer
    }

    @SuppressLint("SetTextI18n")
    override fun onResume() {
        super.onResume()

        // Runs on every resume. A consent timer cancelled in onPause therefore leads to a fresh
        // config request here while personalInfoCheck is not "Y".
        showPersonalInfoDialog()

        val messageAmount = findViewById<TextView>(R.id.message_amount)
        updateMessageBadge(messageAmount)

        // The stored status decides the coupon refresh. Statuses 3, 4 and 6 fetch the overview
        // directly, and 5 repeats the acquire call, which saves the new status. Any other value,
        // including the empty default, loads nothing.
        if (couponTabSelected) {
            val consumerStatus = getPref("consumerStatus", "")
            logMessage("consumer status: $consumerStatus")
            when (consumerStatus) {
                "3", "4", "6" -> loadCouponOverview()
                "5" -> acquireCoupon()
            }
        } else {
            // The favourites tab refreshes both the category list and the counts, and the two
            // requests run independently.
            loadArtTypes()
            loadNextAccount()
        }
        val tips = findViewById<TextView>(R.id.coupon_Tips)
        // Applies the same rule as updateCouponTips: when isDateChecked holds, the fixed
        // not-triggered text replaces whatever tip the server sent.
        if(isDateChecked()){
            tips.text = getString(R.string.coupon_tips_not_trigger)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val layoutId = R.layout.coffeelabel_favorite_activity
        setContentView(layoutId)

        // 區分此頁面
        isFavoriteHome = AppConfig.selectedFilter === MessageCategory.FAVORITE

        logMessage("FavoriteActivity 首頁: $isFavoriteHome")

        val drawable = ContextCompat.getDrawable(this, R.drawable.coffeelabel_icon_home_onpress)
        val drawableNP = ContextCompat.getDrawable(this, R.drawable.coffeelabel_icon_home_nopress)
        val shopping = findViewById<ImageView>(R.id.image_foot_coupon)
        // Passes the pressed and unpressed home icons to setThemeImage together with the footer
        // coupon image.
        setThemeImage(drawable, drawableNP, shopping)

        val consumerStatus = getPref("consumerStatus", "")
        // Statuses 4, 6, 8 and 10 are the ones after which showAcquireResult hides the check
        // button, so the button starts hidden for them. Any other status, including the empty
        // default, shows it.
        if (consumerStatus != "4" && consumerStatus != "6" && consumerStatus != "8" && consumerStatus != "10") {
            logMessage("顯示查詢領券")
            val agreementLayout = findViewById<Button>(R.id.btn_check_eFUn)
            agreementLayout.visibility = View.VISIBLE
        } else {
            val agreementLayout = findViewById<Button>(R.id.btn_check_eFUn)
            agreementLayout.visibility = View.GONE
        }

        findViewById<ImageView>(R.id.header_menu).setOnClickListener(this::onHeaderMenuClick)
        findViewById<ImageView>(R.id.header_message).setOnClickListener(this::onHeaderMessageClick)

        findViewById<ConstraintLayout>(R.id.art_discount).setOnClickListener(this::onArtDiscountClick)
        findViewById<ConstraintLayout>(R.id.art_favorite).setOnClickListener(this::onArtFavoriteClick)

        findViewById<LinearLayout>(R.id.coupon).setOnClickListener(this::onCouponTabClick)
        findViewById<LinearLayout>(R.id.favorite).setOnClickListener(this::onFavoriteTabClick)

        // The banner is refilled from CommonUtil.dataList only when that cache has items. With an
        // empty cache, bannerItems and the pager stay as initBanner left them.
        initBanner()
        if (CommonUtil.dataList.size > 0) {
            // Cleared before the copy so the cached list replaces earlier entries instead of being
            // appended to them.
            bannerItems.clear()
            bannerItems.addAll(CommonUtil.dataList)
            bannerPager?.setInterval(CommonUtil.timeoutMillis)
            bannerPager?.refreshData(CommonUtil.dataList)
        }

        findViewById<Button>(R.id.btn_check_eFUn).setOnClickListener(this::onCheckCouponClick)
        findViewById<Button>(R.id.foot_QRCode).setOnClickListener(this::onFootQRCodeClick)
        findViewById<Button>(R.id.foot_art_event).setOnClickListener(this::onFootArtEventClick)
        findViewById<Button>(R.id.foot_map).setOnClickListener(this::onFootMapClick)
        findViewById<Button>(R.id.foot_account_info).setOnClickListener(this::onFootAccountInfoClick)

        val messageDetailClose = findViewById<ImageView>(R.id.detail_close)
        messageDetailClose.setOnClickListener(this::onDetailCloseClick)
        // Placed last. The first favourites load happens only inside ForceUpdateCallback, after
        // the config answer shows no forced update.
        requestConfig(1, "", ForceUpdateCallback())
    }

    /**
     * Receives the config from requestConfig. A forceUpdate value of exactly "Y" blocks the
     * screen. Anything else, including a null result, goes on to load the favourites data.
     */
    private inner class ForceUpdateCallback  : (ServerConfigResult?) -> Unit{
        override fun invoke(t: ServerConfigResult?) {
            val isForceUpdate = t?.result?.forceUpdate == "Y"
            logMessage("強制更新: $isForceUpdate")
            if (isForceUpdate) {
                hideLoading()
                // The dialog's only action sends the user to the store listing and finishes this
                // activity, so in the forced case no data is loaded.
                showMessageDialog(getString(R.string.force_update, getString(R.string.app_name)),  {dialog, _ ->
                    dialog.dismiss()
                    val intent = Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=com.dalverix.prec"))
                    // If no installed app handles the market URI, startActivity throws, and the
                    // same intent is offered through a system chooser instead.
                    try {
                        startActivity(intent)
                    } catch (e: Exception) {
                        startActivity(Intent.createChooser(intent, ""))
                    }
                    finish()
                })
            } else {
                loadArtTypes()
                loadNextAccount()
            }
        }
    }

    /**
     * Requests the consent form config only on the favourite home screen and only while the stored
     * personalInfoCheck is not "Y". The popup itself is built in PersonalInfoCallback.
     */
    @SuppressLint("InflateParams", "SetTextI18n")
    private fun showPersonalInfoDialog() {
        // 顯示個人資訊使用同意
        if (isFavoriteHome) {
            val checked = getPref("personalInfoCheck", "")
            if (checked != "Y") {
                requestConfig(1, "OPENTIX_FORM", PersonalInfoCallback())
            }
        }
    }

    /**
     * Builds the consent overlay from the OPENTIX_FORM parameters. Nothing is shown unless the
     * result, its params and an OPENTIX_FORM_POPUP value of "Y" are all present. Missing
     * parameters become empty strings.
     */
    private inner class PersonalInfoCallback : (ServerConfigResult?) -> Unit {
        override fun invoke(p1: ServerConfigResult?) {
            val personalClose = findViewById<ImageView>(R.id.personal_close)
            // The close button is wired before any checks, so it works even when the popup is not
            // shown.
            personalClose.setOnClickListener(this@FavoriteActivity::onPersonalCloseClick)
            if (p1?.result != null) {
                val params = p1.result?.params
                if(params != null) {
                    if(params["OPENTIX_FORM_POPUP"] == "Y") {

                        val title = params["OPENTIX_FORM_TITLE"]?:""
                        var body = params["OPENTIX_FORM_BODY"]?:""
                        val bodyLink = params["OPENTIX_FORM_BODY_LINK"]?:""
                        val term = params["OPENTIX_FORM_TERM"]?:""
                        val ver = params["OPENTIX_FORM_VER"]?:""
                        val notice = params["OPENTIX_FORM_PROFILE_NOTICE"]?:""
                        val confirm = params["OPENTIX_FORM_DB_CHECK_CONFIRM"]?:""
                        val cancel = params["OPENTIX_FORM_DB_CHECK_CANCEL"]?:""
                        val doubleMessage = params["OPENTIX_FORM_DB_CHECK"]?:""
                        val finishMsg = params["OPENTIX_FORM_UPDATED"]?:""

                        // The body carries the literal marker OPENTIX_FORM_BODY_LINK, which is
                        // swapped for the link parameter before the HTML is converted to spans.
                        body = body.replace("OPENTIX_FORM_BODY_LINK", bodyLink)

                        findViewById<TextView>(R.id.message_title).text = CommonUtil.toSpanned(title)
                        findViewById<TextView>(R.id.message_content).text = CommonUtil.toSpanned(body)

                        findViewById<TextView>(R.id.agreement).text = term
                        // Setting a movement method makes the TextView store its text as a
                        // Spannable, which the cast on the next line depends on. It also lets the
                        // ClickableSpan receive taps, so these two lines must stay in this order.
                        findViewById<TextView>(R.id.agreement).movementMethod = LinkMovementMethod.getInstance()
                        linkAgreementText(findViewById<TextView>(R.id.agreement).text as Spannable)
                        // A clickable overlay consumes taps, so they do not reach the views
                        // beneath it.
                        findViewById<LinearLayout>(R.id.personal_info_area).isClickable = true
                        findViewById<LinearLayout>(R.id.personal_info_area).visibility = View.VISIBLE

                        findViewById<ImageView>(R.id.agreement_check).setOnClickListener(this@FavoriteActivity::onAgreementCheckClick)
                        // Disagreeing goes through a confirm dialog built from the DB_CHECK texts.
                        // Only its positive action reaches onDisagreeConfirm; the other action
                        // just dismisses the dialog.
                        findViewById<Button>(R.id.disagree_personal_info).setOnClickListener {
                            showConfirmDialogWithText(doubleMessage, { materialDialog, dialogAction -> this@FavoriteActivity.onDisagreeConfirm(ver, materialDialog, dialogAction) }, { materialDialog, _ -> materialDialog.dismiss() }, confirm, cancel)
                        }
                        findViewById<Button>(R.id.agree_personal_info).setOnClickListener {
                            // The form texts are captured here so that onAgreeClick can pass them
                            // on to the next screen.
                            this@FavoriteActivity.onAgreeClick(notice, ver, finishMsg, term, it)
                        }
                        // Cancelled first so a repeated popup does not leave an older timer
                        // running. When the new ten minute timer finishes, it calls
                        // showPersonalInfoDialog again.
                        timer?.cancel()
                        timer = createCountDownTimer(10 * 60 * 1000L, 1000) // 10分鐘
                        timer?.start()
                    }
                }
            }
        }
    }

    /**
     * Draws a divider below every item except the last. getItemOffsets reserves the divider's
     * intrinsic height under each item, and onDraw paints the drawable into that gap across the
     * full width.
     */
    inner class DividerDecoration(private val divider: Drawable) : RecyclerView.ItemDecoration() {

        private val bounds = Rect()

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            // Positions are compared with itemCount - 1. With 4 items, positions 0 to 2 get the
            // offset and position 3 gets none.
            if (parent.getChildAdapterPosition(view) < parent.adapter!!.itemCount - 1) {
                outRect.set(0, 0, 0, divider.intrinsicHeight)
            }
        }

        override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            val left = 0
            val right = parent.width
            // Iterates the visible children rather than adapter positions and skips the last
            // visible child. With only one child on screen, last is 0 and nothing is drawn.
            val last = parent.childCount - 1

            if (last > 0) {
                for (index in 0 until last) {
                    val child = parent.getChildAt(index)
                    parent.getDecoratedBoundsWithMargins(child, bounds)

                    // Adding translationY keeps the divider attached to a child while it animates.
                    val translation = Math.round(child.translationY)
                    val bottom = bounds.bottom + translation
                    // The divider fills the bottom intrinsicHeight pixels of the decorated bounds,
                    // which is the gap reserved by getItemOffsets. For a 2 px divider and a bounds
                    // bottom of 300, it spans 298 to 300.
                    val top = bottom - divider.intrinsicHeight

                    divider.setBounds(left, top, right, bottom)
                    divider.draw(canvas)
                }
            }
        }
    }

    /**
     * Handler for the check button. It makes the same request that onResume makes for status 5.
     */
    @SuppressLint("InflateParams", "SetTextI18n")
    private fun onCheckCouponClick(view: View) {
        acquireCoupon()
    }

    /**
     * Asks the server for the user's coupon result, saves the returned lotteryStatus as
     * consumerStatus and shows the matching dialog. The loading indicator stays up until one of
     * the two callbacks fires.
     */
    private fun acquireCoupon() {
        val token = getPref("authorization", "")
        val acquireMessage = getString(R.string.loading)
        showLoading(this, acquireMessage)
        ApiRequests.shared.acquireCoupon(token, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // A network failure only hides the loading indicator and reports the error;
                // consumerStatus is left unchanged.
                hideLoading()
                val message = getString(R.string.network_error)
                showMessage(message)
                logMessage("(acquireCoupon)fail :" + e.message)
            }

            override fun onResponse(call: Call, response: Response) {
                hideLoading()
                // A non-success HTTP reply logs the body and shows the generic error without
                // touching consumerStatus.
                if (!response.isSuccessful) {
                    val message = getString(R.string.response_error)
                    showMessage(message)
                    logMessage("(acquireCoupon)response: ${response.body?.string()}")
                } else {
                    // An OkHttp body can be read only once, so each branch calls string() exactly
                    // once.
                    val body = response.body?.string()
                    logMessage("(acquireCoupon)success response: $body")
                    val result = Gson().fromJson<AcquireCouponResult>(body, AcquireCouponTypeToken().type)
                    // Non-CN users get msgEn unless it is null or empty, in which case msg is
                    // used. Either way, newlines become <br> tags.
                    val msg = if (CommonUtil.languageCode == "CN") {
                        result.msg.replace("\n", "<br>")
                    } else {
                        if(result.msgEn.isNullOrEmpty()){
                            result.msg.replace("\n", "<br>") //因為可能有回傳空字串
                        }else {
                            result.msgEn.replace("\n", "<br>")
                        }
                    }
                    // For 0000 the status is saved and showAcquireResult picks the dialog. 0007
                    // always shows the win dialog and refreshes the overview, hiding the button
                    // only for status 6. 4005 and 4006 show the no-data dialog with its account
                    // shortcut.
                    when (result.code) {
                        "0000" -> {
                            // lotteryStatus is stored as text to match the string comparisons in
                            // onCreate and onResume. For example, 4 is saved as "4".
                            savePrefString("consumerStatus", result.lotteryStatus.toString())
                            runOnUiThread { showAcquireResult(result, this@FavoriteActivity, msg) }
                        }
                        "0007" -> {
                            savePrefString("consumerStatus", result.lotteryStatus.toString())
                            showResultDialog(ResultType.BINGO, msg)
                            loadCouponOverview()
                            if (result.lotteryStatus == 6) {
                                runOnUiThread { hideBingoButton(this@FavoriteActivity) }
                            }
                        }

                        "4004", "0004" -> logout(true)
                        "9999" -> {
                            val retry = getString(R.string.response_error)
                            showMessage(retry)
                        }
                        "4005", "4006" -> {
                            showResultDialog(ResultType.NO_DATA, msg)
                        }
                        else -> {
                            showMessage(msg)
                        }
                    }
                }
            }
        })
    }

    /**
     * Hides the check button on the given activity. It is used after a 0007 answer with status 6.
     */
    private fun hideBingoButton(activity: FavoriteActivity) {
        val agreementLayout = activity.findViewById<Button>(R.id.btn_check_eFUn)
        agreementLayout.visibility = View.GONE
    }

    /**
     * Maps lotteryStatus to a dialog. 3 shows the not-won dialog and keeps the button. 4 shows the
     * win dialog, hides the button and reloads the overview, and 6 does the same with the not-won
     * dialog. 8 and 10 show the win dialog and hide the button without reloading. Other values
     * only show the message.
     */
    private fun showAcquireResult(result: AcquireCouponResult, activity: FavoriteActivity, msg: String) {
        when (result.lotteryStatus) {
            3 -> showResultDialog(ResultType.NOT, msg)
            4 -> {
                showResultDialog(ResultType.BINGO, msg)
                val check = activity.findViewById<Button>(R.id.btn_check_eFUn)
                check.visibility = View.GONE
                loadCouponOverview()
            }
            6 -> {
                showResultDialog(ResultType.NOT, msg)
                val check = activity.findViewById<Button>(R.id.btn_check_eFUn)
                check.visibility = View.GONE
                loadCouponOverview()
            }
            8, 10 -> {
                showResultDialog(ResultType.BINGO, msg)
                val check = activity.findViewById<Button>(R.id.btn_check_eFUn)
                check.visibility = View.GONE
            }
            else -> showMessage(msg)
        }
    }

    //// 取得藝文專區類別
    private fun loadArtTypes() {
        // Sends an empty Link, with both fields null, as the JSON payload. ArtTypeListCallback is
        // handed to the API wrapped in NextAccountCallback together with this activity.
        val typeListCallback = ArtTypeListCallback()
        val token = getPref("authorization", "")
        val jsonString = Gson().toJson(ArtEventDetailResult.Link(null, null))
        val artLoading = getString(R.string.loading)
        showLoading(this, artLoading)
        ApiRequests.shared.getArtTypeEventList(token, jsonString, NextAccountCallback(this,typeListCallback))
    }

    /**
     * Copies the received categories into artTypeList. A non-empty list rebuilds the RecyclerView
     * and shows its title. An empty list only hides the title and leaves the previous adapter in
     * place.
     */
    private inner class ArtTypeListCallback : (List<FavoriteTypeData>) -> Unit {
        override fun invoke(newList: List<FavoriteTypeData>) {
            artTypeList.clear()
            for (item in newList) {
                artTypeList.add(item)
            }

            logMessage("artTypeEventList size: ${artTypeList.size}")
            if (artTypeList.isNotEmpty()) {
                setupArtTypeList()
                findViewById<TextView>(R.id.art_type_title).visibility = View.VISIBLE
            } else {
                findViewById<TextView>(R.id.art_type_title).visibility = View.GONE
            }
        }
    }

    /**
     * Builds a single-column vertical list over artTypeList. Each item tap opens ArtExpoActivity
     * with the item's title and type as extras, the same keys the two summary tiles use.
     */
    fun setupArtTypeList() {
        val layoutManager = GridLayoutManager(this,1)
        layoutManager.orientation = GridLayoutManager.VERTICAL
        findViewById<RecyclerView>(R.id.art_type_recyclerview).layoutManager = layoutManager
        val dividerDrawable = getDrawable(R.drawable.recyclerview_divider)
        val itemDecoration = DividerDecoration(dividerDrawable!!)
        // The itemDecorationCount check stops repeated rebuilds from onResume stacking a second
        // divider on each item.
        if (findViewById<RecyclerView>(R.id.art_type_recyclerview).itemDecorationCount == 0) findViewById<RecyclerView>(R.id.art_type_recyclerview).addItemDecoration(itemDecoration)
        val artTypeClick = object : ArtTypeAdapter.ArtTypeListener {
            override fun onItemClick(type: String, title: String) {
                val activity = ArtExpoActivity::class.java
                val intent = Intent(this@FavoriteActivity, activity)

                logMessage("onItemClick title:$title, type: $type")

                intent.putExtra("title", title)
                intent.putExtra("type", type)
                this@FavoriteActivity.startActivityAnimated(intent)
            }
        }
        // A new adapter is attached on every call, so the list shows whatever artTypeList holds at
        // that moment.
        val artTypeAdapter = ArtTypeAdapter(artTypeList, artTypeClick)
        findViewById<RecyclerView>(R.id.art_type_recyclerview).adapter = artTypeAdapter
    }

    /// 喜好票數/折扣票券個數
    fun loadNextAccount() {
        val accessToken = getPref("authorization", "")
        val jsonString = Gson().toJson(ArtEventDetailResult.Link(null, null))
        ApiRequests.shared.requestMyNextAccount(accessToken, jsonString, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                val message = getString(R.string.network_error)
                showMessage(message)
                logMessage("(requestMyNextAccount)fail :" + e.message)
            }

            override fun onResponse(call: Call, response: Response) {
                if (!response.isSuccessful) {
                    val message = getString(R.string.response_error)
                    showMessage(message)
                    logMessage("(FavoriteActivity requestFavoriteAmount)response: ${response.body?.string()}")
                } else {
                    val body = response.body?.string()
                    logMessage("(FavoriteActivity requestFavoriteAmount)success response: $body")
                    val result = Gson().fromJson<NextAccountResult>(body, NextAccountTypeToken().type)
                    // Uses the same language choice as acquireCoupon, but newlines are kept as
                    // they are.
                    val msg = if (CommonUtil.languageCode == "CN") {
                        result.msg
                    } else {
                        if(result.msgEn.isNullOrEmpty()){
                            result.msg //因為可能有回傳空字串
                        }else {
                            result.msgEn
                        }
                    }
                    when (result.code) {
                        "0000" -> {
                            runOnUiThread { updateNextAccount(result, this@FavoriteActivity) }
                        }
                        "4004", "0004" -> logout(true)
                        "9999" -> {
                            val retry = getString(R.string.response_error)
                            showMessage(retry)
                        }
                        else -> {
                            showMessage(msg)
                        }
                    }
                }
            }
        })
    }

    /**
     * Writes the two counts into the summary tiles. It then copies three values from the first
     * ecSpecial entry into the activity's currentState, ignoreInt and unusedValue.
     */
    private fun updateNextAccount(result: NextAccountResult, activity: FavoriteActivity) {
        val favoriteEvent = result.result
        logMessage("favoriteEvent : $favoriteEvent")

        activity.findViewById<TextView>(R.id.art_discount_amount).text = favoriteEvent.voucherCount.toString()
        activity.findViewById<TextView>(R.id.art_favorite_amount).text = favoriteEvent.activityCount.toString()


        // In Kotlin, toString on a null receiver yields "null". A missing ecSpecial list, an empty
        // one or a null favorite therefore all store "null" here.
        activity.currentState = favoriteEvent.ecSpecial?.getOrNull(0)?.favorite.toString()

        // Passes 0 when currentState is "0" or the first entry's used value is "Y", and 1
        // otherwise. For example, favorite 1 with used "N" gives 1, and a missing entry gives 1
        // because both strings are "null".
        activity.ignoreInt(if (activity.currentState == "0" ||
            (favoriteEvent.ecSpecial?.getOrNull(0)?.used.toString().length > 0 && "Y".equals(favoriteEvent.ecSpecial?.getOrNull(0)?.used.toString()))) 0 else 1)

        // Like currentState, this becomes "null" when there is no first entry or the entry has no
        // UID.
        activity.unusedValue = favoriteEvent.ecSpecial?.getOrNull(0)?.UID.toString()
    }

    //// 取回消費紀錄詳細資料
    private fun loadCouponOverview() {
        // userId falls back to "000" and is copied into every CouponConsumption row built in
        // showCouponOverview.
        val userId = getPref("userId", "000")
        // Holds the authorization token, which is what getCouponDetail receives.
        val jsonString = getPref("authorization", "")

        ApiRequests.shared.getCouponDetail(jsonString, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // hideLoading runs in both callbacks, closing any indicator still showing when the
                // overview answer arrives.
                hideLoading()
                val message = getString(R.string.network_error)
                showMessage(message)
                logMessage("(getCouponDetail)fail :" + e.message)
            }

            override fun onResponse(call: Call, response: Response) {
                hideLoading()
                if (response.isSuccessful) {
                    val body = response.body?.string()
                    logMessage("(getCouponDetail)success response: $body")
                    val result = Gson().fromJson<CouponOverviewResult>(body, CouponOverviewTypeToken().type)
                    val msg = if (CommonUtil.languageCode == "CN") {
                        result.msg
                    } else {
                        if(result.msgEn.isNullOrEmpty()){
                            result.msg //因為可能有回傳空字串
                        }else {
                            result.msgEn
                        }
                    }
                    // For 2200, control passes to CouponRunnables.INSTANCE on the UI thread. The
                    // other codes follow the same pattern as the acquire and account calls.
                    when (result.code) {
                        "0000" -> runOnUiThread { showCouponOverview(result, this@FavoriteActivity, userId) }
                        "2200" -> runOnUiThread(CouponRunnables.INSTANCE)
                        "4004", "0004" -> logout(true)
                        "9999" -> {
                            val retry = getString(R.string.response_error)
                            showMessage(retry)
                        }
                        else -> {
                            showMessage(msg)
                        }
                    }
                } else {
                    val message = getString(R.string.response_error)
                    showMessage(message)
                    logMessage("(getCouponDetail)response: ${response.body?.string()}")
                }
            }
        })

    }

    /**
     * Runs on the UI thread. It shows consumed and balance with thousands separators, rebuilds
     * couponList from every coupon type, and then updates the tips and the list.
     */
    private fun showCouponOverview(result: CouponOverviewResult, activity: FavoriteActivity, userId: String) {
        val couponOverview = result.result.couponOverview
        activity.findViewById<TextView>(R.id.text_used_money).text = CommonUtil.formatThousands(couponOverview.consumed)
        activity.findViewById<TextView>(R.id.text_unused_money).text = CommonUtil.formatThousands(couponOverview.balance)

        val couponTypeInfoList = couponOverview.couponTypeInfoList
        activity.couponList.clear()

        // A null or empty type list leaves couponList empty, and initCoupon then keeps the list
        // hidden.
        if (!couponTypeInfoList.isNullOrEmpty()) {
            // Sort all coupon Lists from newest to oldest
            for (couponTypeInfo in couponTypeInfoList) {
                // Types without a merged list are skipped instead of failing.
                val mergedCouponList = couponTypeInfo.mergedCouponList ?: continue
                // The lambda compares its second argument's consumeTime with the first's, which
                // reverses natural order: values 5 and 9 come out as 9 then 5. compareValues
                // treats null as smallest, so entries without a time end up last.
                val newSortedList = mergedCouponList.sortedWith(Comparator { mergeLast, mergeFirst -> // 由新至舊
                    return@Comparator compareValues(mergeFirst.consumeTime, mergeLast.consumeTime)
                })
                // Sorting happens per coupon type. The final list is therefore grouped by type in
                // server order, and is newest first only within each group.
                for (list in newSortedList) {
                    // The amount is formatted here, so the adapter receives display text. storeId
                    // is converted with toString.
                    activity.couponList.add(CouponConsumption(list.consumeTime, list.storeName, CommonUtil.formatThousands(list.mergedAmount), userId, list.storeId.toString(), list.mergeCode, list.isRefund))
                }
            }
        }

        // runOnUiThread executes at once when already on the UI thread, as it is here, so the tips
        // and list update right after couponList is rebuilt.
        activity.runOnUiThread { updateCouponTips(result, activity) }
    }

    /**
     * Chooses text or textEn by language, with no fallback between them. A non-empty text is shown
     * as decoded HTML unless isDateChecked forces the fixed not-triggered tip.
     */
    private fun updateCouponTips(result: CouponOverviewResult, activity: FavoriteActivity) {
        val text = if (CommonUtil.languageCode == "CN") {
            result.text
        } else {
            result.textEn
        }
        if (!text.isNullOrEmpty()) {
            if (activity.isDateChecked()) {
                activity.findViewById<TextView>(R.id.coupon_Tips).text = activity.getString(R.string.coupon_tips_not_trigger)
            } else {
                val tips = activity.findViewById<TextView>(R.id.coupon_Tips)
                // The tip arrives URI-encoded, so it is decoded before CommonUtil.toSpanned parses
                // it.
                tips.text = CommonUtil.toSpanned(Uri.decode(text))
            }
        }
        // show is true when there is a tip to show or the date check holds. For example, an empty
        // text with isDateChecked false gives false.
        initCoupon(activity, !text.isNullOrEmpty() || activity.isDateChecked())
    }

    /**
     * Always makes coupon_empty_area visible first. Only a non-empty couponList attaches the
     * adapter and shows coupon_detail_area, and only then can a false show hide the empty area.
     * With an empty list, the empty area stays visible whatever show is.
     */
    private fun initCoupon(activity: FavoriteActivity, show: Boolean) {

        activity.findViewById<ConstraintLayout>(R.id.coupon_empty_area).visibility = View.VISIBLE
        if(activity.couponList.isNotEmpty()) {
            val linearLayoutManager = FavoriteActivityInitCouponLinearLayoutManagerClosure(activity)
            linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
            activity.findViewById<RecyclerView>(R.id.coupon_recyclerview).layoutManager = linearLayoutManager
            val dividerDrawable = ContextCompat.getDrawable(activity, R.drawable.recyclerview_divider)
            val itemDecoration = activity.DividerDecoration(dividerDrawable!!)
            // Uses the same guard as the favourites list, so repeated overview loads add only one
            // divider decoration.
            if (activity.findViewById<RecyclerView>(R.id.coupon_recyclerview).itemDecorationCount == 0) activity.findViewById<RecyclerView>(R.id.coupon_recyclerview).addItemDecoration(itemDecoration)
            val couponAdapter = ConsumptionAdapter(activity, activity.couponList, ConsumptionClickHandler(activity))
            activity.findViewById<RecyclerView>(R.id.coupon_recyclerview).adapter = couponAdapter

            activity.findViewById<ScrollView>(R.id.coupon_detail_area).visibility = View.VISIBLE

            if (!show) {
                activity.findViewById<ConstraintLayout>(R.id.coupon_empty_area).visibility = View.GONE
            }
        }
    }

    /**
     * Opens ArtExpoActivity for the discount tile with type "10", using the same extras as a
     * category item tap.
     */
    private fun onArtDiscountClick(view: View) {
        val activity = ArtExpoActivity::class.java
        val intent = Intent(this, activity)
        intent.putExtra("title", this.getString(R.string.art_discount))
        intent.putExtra("type", "10")
        startActivityAnimated(intent)
    }

    /**
     * Works like the discount tile but with type "00" and the favourite title.
     */
    private fun onArtFavoriteClick(view: View) {
        val activity = ArtExpoActivity::class.java
        val intent = Intent(this, activity)
        intent.putExtra("title", this.getString(R.string.art_favorite_text))
        intent.putExtra("type", "00")
        startActivityAnimated(intent)
    }

    private fun onHeaderMenuClick(view: View) {
        showMenuDialog()
    }

    private fun onHeaderMessageClick(view: View) {
        openMessages()
    }

    /**
     * Highlights the coupon tab with full alpha and its indicator, dims the favourite tab to half
     * alpha and swaps the visible area. This tab's data is refreshed on the next onResume.
     */
    private fun onCouponTabClick(view: View) {
        findViewById<ImageView>(R.id.image_coupon).alpha = 1f
        findViewById<TextView>(R.id.text_coupon).alpha = 1f
        findViewById<ImageView>(R.id.image_favorite).alpha = 0.5f
        findViewById<TextView>(R.id.text_favorite).alpha = 0.5f

        findViewById<ImageView>(R.id.tab_coupon).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.tab_favorite).visibility = View.INVISIBLE

        findViewById<ConstraintLayout>(R.id.coupon_area).visibility = View.VISIBLE
        findViewById<ScrollView>(R.id.favorite_area).visibility = View.GONE

        couponTabSelected = true
    }

    /**
     * Mirror of onCouponTabClick for the favourites area.
     */
    private fun onFavoriteTabClick(view: View) {
        findViewById<ImageView>(R.id.image_coupon).alpha = .5f
        findViewById<TextView>(R.id.text_coupon).alpha = .5f
        findViewById<ImageView>(R.id.image_favorite).alpha = 1f
        findViewById<TextView>(R.id.text_favorite).alpha = 1f

        findViewById<ImageView>(R.id.tab_coupon).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.tab_favorite).visibility = View.VISIBLE

        findViewById<ConstraintLayout>(R.id.coupon_area).visibility = View.GONE
        findViewById<ScrollView>(R.id.favorite_area).visibility = View.VISIBLE

        couponTabSelected = false
    }

    /**
     * Handles a confirmed refusal. It stops the consent timer and sends feedback "N" with the form
     * version, passing the overlay view and an empty completion lambda to sendFeedback.
     */
    private fun onDisagreeConfirm(ver: String, materialDialog: MaterialDialog, @Suppress("UNUSED_PARAMETER") dialogAction: DialogAction) {
        materialDialog.dismiss()
        timer?.cancel()
        sendFeedback("N", ver, findViewById<LinearLayout>(R.id.personal_info_area), {})
    }

    /**
     * Continues only after the checkbox is ticked: it stops the timer, opens
     * FeedBackPersonalInfoActivity with the notice, version and finish message, and hides the
     * overlay. Without the tick, it shows agreement_check_tips formatted with the term text.
     */
    private fun onAgreeClick(notice: String, ver: String, finishMsg: String, term: String, view: View) {
        if (agreementChecked) {
            timer?.cancel()
            val activity = FeedBackPersonalInfoActivity::class.java
            val intent = Intent(this, activity)
            intent.putExtra("notice", notice)
            intent.putExtra("ver", ver)
            intent.putExtra("finishMsg", finishMsg)
            startActivityAnimated(intent)
            findViewById<LinearLayout>(R.id.personal_info_area).visibility = View.GONE
        } else {
            val message = getString(R.string.agreement_check_tips, term)
            showMessage(message)
        }
    }

    /**
     * Flips agreementChecked and swaps the checkbox image to match. The flag keeps its value when
     * the popup is shown again, since nothing here resets it.
     */
    private fun onAgreementCheckClick(view: View) {
        if (!agreementChecked) {
            agreementChecked = true
            findViewById<ImageView>(R.id.agreement_check).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.coffeelabel_checkbox_on))
        } else {
            agreementChecked = false
            findViewById<ImageView>(R.id.agreement_check).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.coffeelabel_checkbox_off))
        }
    }

    /**
     * Hides the overlay without sending feedback. The timer keeps running, so its onFinish can
     * request the popup again.
     */
    private fun onPersonalCloseClick(view: View) {
        findViewById<LinearLayout>(R.id.personal_info_area).visibility = View.GONE
    }

    /**
     * Turns the whole agreement text into one link in the theme colour. A tap requests the
     * OPENTIX_AGREEMENT config and hands it to ShowAgreementAction. With empty text, both spans
     * cover zero characters.
     */
    internal fun linkAgreementText(personalInfoPack: Spannable) {
        val len = personalInfoPack.toString().length
        personalInfoPack.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                requestConfig(1, "OPENTIX_AGREEMENT", ShowAgreementAction(this@FavoriteActivity))
            }
        }, 0, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        personalInfoPack.setSpan(ForegroundColorSpan(ContextCompat.getColor(this, R.color.themeColor)), 0, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    /**
     * The first parameter is a duration in milliseconds. PersonalInfoCallback passes 600000 with
     * 1000 ms ticks.
     */
    internal fun createCountDownTimer(second: Long, tick: Long): CountDownTimer {
        return object : CountDownTimer(second, tick) {
            override fun onTick(millisUntilFinished: Long) {
                tickCount += 1
            }

            /**
             * Cancels the finished timer and asks for the popup again. That creates the next timer
             * only if the config still says the form should pop up.
             */
            override fun onFinish() {
                cancelCountDown(this@FavoriteActivity)
                showPersonalInfoDialog()
            }
        }
    }

    /**
     * Cancels whichever timer the given activity currently holds.
     */
    private fun cancelCountDown(personalInfoActivity: FavoriteActivity) {
        personalInfoActivity.timer?.cancel()
    }

    /**
     * Hides the message detail overlay.
     */
    private fun onDetailCloseClick(view: View) {
        findViewById<LinearLayout>(R.id.message_detail_area).visibility = View.GONE
    }

    private fun onFootAccountInfoClick(view: View) {
        openPassportOrAccount()
    }

    private fun onFootMapClick(view: View) {
        openArtEventMap()
    }

    private fun onFootArtEventClick(view: View) {
        openArtEvent()
    }

    private fun onFootQRCodeClick(view: View) {
        openCouponOrItem()
    }

    /**
     * Each of the three result dialog buttons only dismisses the dialog through
     * dismissDialogHelper.
     */
    private fun onNoDataConfirmClick(view: View) {
        dismissDialogHelper()
    }

    private fun onNotConfirmClick(view: View) {
        dismissDialogHelper()
    }

    private fun onBingoConfirmClick(view: View) {
        dismissDialogHelper()
    }

    /**
     * Second button of the no-data dialog: it dismisses the dialog and opens AccountInfoActivity.
     */
    @SuppressLint("InflateParams", "SetTextI18n")
    private fun onAccountInfoClick(view: View) {
        dismissDialogHelper()
        startActivityAnimated(Intent(this, AccountInfoActivity::class.java))
    }

    /**
     * BINGO passes no icon, NOT passes the no-coupon icon, and NO_DATA uses a separate two-button
     * layout whose buttons dismiss or open the account screen.
     */
    private fun showResultDialog(type: ResultType, msg: String) {
        when (type) {
            ResultType.BINGO ->
                showIconCustomDialog(this, R.layout.coffeelabel_table_checknumber_dialog, null, null, msg, View.OnClickListener(this::onBingoConfirmClick))
            ResultType.NOT ->
                showIconCustomDialog(this, R.layout.coffeelabel_table_checknumber_dialog, ContextCompat.getDrawable(this, R.drawable.coffeelabel_coupon_text_no), null, msg, View.OnClickListener(this::onNotConfirmClick))
            ResultType.NO_DATA ->
                showTwoButtonDialog(this, R.layout.coffeelabel_fun_table_seat_dialog, msg, View.OnClickListener(this::onNoDataConfirmClick), View.OnClickListener(this::onAccountInfoClick))
        }
    }

}
