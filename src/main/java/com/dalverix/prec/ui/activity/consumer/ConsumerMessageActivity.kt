/*
 * Shows a list of consumer messages with a detail panel and, in news mode, can cover the screen
 * with a personal-data consent panel built from server config. Each onResume shows a loading
 * indicator, posts a news request handled by ConsumerMessageCallback, and runs the consent check.
 * setupMessageList binds the messages field to a MessageAdapter and keeps read ids and the unread
 * count in preferences. When the consent popup is enabled, a ten-minute CountDownTimer held in
 * timer runs the check again when it finishes. onPause, agreeing, or confirming a refusal cancels
 * that timer.
 */
package com.dalverix.prec.ui.activity.consumer

import android.content.Intent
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
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dalverix.prec.R
import com.dalverix.prec.network.dataModule.NewsMessageData
import com.dalverix.prec.network.dataModule.ServerConfigResult
import com.dalverix.prec.ui.BaseActivity
import com.dalverix.prec.ui.activity.HtmlMessageActivity

import app.config.AppConfig
import app.adapter.ConsumerMessageItem
import app.adapter.MessageAdapter
import app.api.ApiRequests
import app.consumer.coupon.ConsumerMessageCallback
import app.consumer.coupon.LinkClickSpan
import app.config.model.CommonUtil
import app.config.model.MessageCategory

class ConsumerMessageActivity : BaseActivity() {

    /**
     * Gson reads generic types through these TypeToken subclasses: the account map is keyed by
     * userId, and each value is a set of message ids.
     */
    class MessageAccountMapTypeToken() : TypeToken<Map<String,Set<Int>>>()
    class MessageIdSetTypeToken() : TypeToken<Set<Int>>()
    /**
     * Has the same type argument as MessageIdSetTypeToken, so either one reads the messageId
     * preference the same way.
     */
    class MessageIdSetReadToken() : TypeToken<Set<Int>>()

    /**
     * Holds the consent recheck timer. Each popup result replaces it, and onPause, agree and
     * disagree cancel it through this field.
     */
    var timer: CountDownTimer? = null

    private var isNewsMode = false
    /**
     * Toggled by the checkbox image. onAgreeClick only proceeds when this is true, and nothing
     * here resets it after agreeing.
     */
    private var agreementChecked = false
    private var tickCount = 0

    /**
     * The same list object is handed to MessageAdapter, and its size is the total used for the
     * unread count.
     */
    var messages: MutableList<ConsumerMessageItem> = mutableListOf()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_consumer_message)
        FirebaseAnalytics.getInstance(this)

        // 判斷是否為 NEWS 模式
        isNewsMode = AppConfig.selectedFilter == MessageCategory.NEWS

        // 設定主題圖示
        setThemeImage(
            getDrawable(R.drawable.icon_bottom_coupon_big),
            getDrawable(R.drawable.icon_bottom_news_big),
            findViewById(R.id.image_foot_coupon)
        )
        // 設定Click事件

        // 選單
        findViewById<ImageView>(R.id.header_menu).setOnClickListener(::onMenuClick)

        // The landing news page has no back arrow. The listener below is still attached, but it
        // cannot be tapped while the view is gone.
        if (isNewsMode) {
            // 一開始進到news訊息首頁，返回的部分要隱藏
            findViewById<ImageView>(R.id.header_back).visibility = View.GONE
        }

        // 返回
        findViewById<ImageView>(R.id.header_back).setOnClickListener(
            this::onBackClick
        )
        // 關閉訊息詳情
        findViewById<ImageView>(R.id.detail_close).setOnClickListener(
            this::hideMessageDetail
        )

        // 底部選單
        findViewById<Button>(R.id.foot_favorite).setOnClickListener(::onFavoriteClick)
        findViewById<Button>(R.id.foot_QRCode).setOnClickListener(::onQrCodeClick)
        findViewById<Button>(R.id.foot_art_event).setOnClickListener(
            ::onArtEventClick
        )
        findViewById<Button>(R.id.foot_map).setOnClickListener(
            ::onMapClick
        )
        findViewById<Button>(R.id.foot_account_info).setOnClickListener(
            ::onAccountInfoClick
        )

        logMessage("news 首頁: $isNewsMode")
    }

    /**
     * Back closes only the message detail panel. The consent panel is not checked, so back
     * finishes the activity even while that panel is showing.
     */
    override fun onBackPressed() {
        // 訊息詳情開啟時先關閉詳情，否則結束頁面
        if (findViewById<LinearLayout>(R.id.message_detail_area).visibility == View.VISIBLE) {
            findViewById<LinearLayout>(R.id.message_detail_area).visibility = View.GONE
        } else {
            finish()
        }
    }

    override fun onResume() {
        super.onResume()

        // The flag is true only when the isStore preference is exactly "Y". Any other value, or no
        // stored value, gives false.
        val shouldSkipPopup = (getPref("isStore", "N") == "Y")
        val requestData = NewsMessageData("N", CommonUtil.getLanguageCode())
        val body = Gson().toJson(requestData)

        // The loading indicator is shown before the request so it covers the wait. Dismissing it
        // is not done in this class.
        showLoading(this, getString(R.string.loading))
        ApiRequests.postJsonByFlag(body, shouldSkipPopup, ConsumerMessageCallback(this))

        // Runs on every resume, so returning from another screen while the preference is still
        // unset asks the server again.
        showPersonalInfoIfNeeded()
    }

    // NEWS 模式下且尚未同意個資時，向伺服器取得個資提示內容
    private fun showPersonalInfoIfNeeded() {
        // Both conditions must hold: the activity is in news mode and personalInfoCheck is not
        // "Y". A missing preference reads as "" and still triggers the request.
        if (this.isNewsMode && getPref("personalInfoCheck", "") != "Y") {
            requestConfig(1, "OPENTIX_FORM", onPreciousResult)
        }
    }

    /**
     * Defined as a property so requestConfig can call it later. The close button is wired even
     * when the result is null or the popup flag is off.
     */
    private val onPreciousResult: (ServerConfigResult?) -> Unit = { result ->
        findViewById<ImageView>(R.id.personal_close).setOnClickListener { hidePersonalInfo(this) }
        result?.result?.params?.let { params ->
            if (params["OPENTIX_FORM_POPUP"] == "Y") {
                val title: String = params["OPENTIX_FORM_TITLE"] ?: ""
                val body: String = params["OPENTIX_FORM_BODY"] ?: ""
                val bodyKey = params["OPENTIX_FORM_BODY_LINK"] ?: ""
                val agreement = params["OPENTIX_FORM_TERM"] ?: ""
                val ver = params["OPENTIX_FORM_VER"] ?: ""
                val notice = params["OPENTIX_FORM_PROFILE_NOTICE"] ?: ""
                val doubleMessage: String = params["OPENTIX_FORM_DB_CHECK"] ?: ""
                val confirm: String = params["OPENTIX_FORM_DB_CHECK_CONFIRM"] ?: ""
                val cancel: String = params["OPENTIX_FORM_DB_CHECK_CANCEL"] ?: ""
                val finishMsg: String = params["OPENTIX_FORM_UPDATED"] ?: ""

                // Every occurrence of the literal placeholder OPENTIX_FORM_BODY_LINK in the body
                // is replaced by the link value. For example, "see OPENTIX_FORM_BODY_LINK" with
                // link "L" becomes "see L".
                val fillContent = body.replace("OPENTIX_FORM_BODY_LINK", bodyKey)

                findViewById<TextView>(R.id.message_title).text =
                    CommonUtil.toSpanned(title)
                findViewById<TextView>(R.id.message_content).text =
                    CommonUtil.toSpanned(fillContent)
                findViewById<TextView>(R.id.agreement).text = agreement
                // The movement method must be set before the cast below. Setting it makes TextView
                // re-store a plain String as Spannable, so the cast cannot fail on the String
                // assigned above.
                findViewById<TextView>(R.id.agreement).movementMethod =
                    LinkMovementMethod.getInstance()
                linkAgreementSpan(findViewById<TextView>(R.id.agreement).text as Spannable)

                // A clickable overlay consumes touches, so taps on the panel do not reach the
                // message list beneath it.
                findViewById<LinearLayout>(R.id.personal_info_area).isClickable = true
                findViewById<LinearLayout>(R.id.personal_info_area).visibility = View.VISIBLE

                // 同意條款check
                findViewById<ImageView>(R.id.agreement_check).setOnClickListener { view ->
                    toggleAgreementCheck(this, view)
                }

                // 個資不同意
                findViewById<Button>(R.id.disagree_personal_info).setOnClickListener { view ->
                    onDisagreeClick(this, doubleMessage, confirm, cancel, ver, view)
                }

                // 個資同意
                findViewById<Button>(R.id.agree_personal_info).setOnClickListener { view ->
                    onAgreeClick(this, notice, ver, finishMsg, agreement, view)
                }

                // 10 分鐘後重新檢查是否需要顯示個資提示
                timer =
                    this@ConsumerMessageActivity.createCountDownTimer(
                        600000,
                        1000
                    )
                timer?.start()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // The same slide_in_from_top animation is used for both the enter and exit transitions.
        overridePendingTransition(
            R.anim.slide_in_from_top,
            R.anim.slide_in_from_top
        )
        // Stops the recheck while the activity is not visible. onResume runs the check again,
        // which restarts the timer if the popup still applies.
        timer?.cancel()
    }

    private fun createCountDownTimer(
        millisInFuture: Long,
        countDownInterval: Long
    ): CountDownTimer {
        return (object : CountDownTimer(millisInFuture, countDownInterval) {
            // Runs the same check as onResume. A new popup result assigns a fresh timer, so the
            // ten-minute cycle repeats until consent is recorded or the popup flag is turned off.
            override fun onFinish() {
                this@ConsumerMessageActivity.timer?.cancel()
                this@ConsumerMessageActivity.showPersonalInfoIfNeeded()
            }

            override fun onTick(millisUntilFinished: Long) {
                tickCount++
            }
        })
    }

    // 條款文字設為可點擊的連結
    private fun linkAgreementSpan(spannable: Spannable) {
        // Both spans cover the whole agreement text, from 0 to its length, so any tap on it opens
        // the agreement and all of it is drawn in prec_blue.
        val length: Int = spannable.toString().length
        spannable.setSpan(
            object : ClickableSpan() {
                override fun onClick(view: View) {
                    // The click does not open anything directly. It asks the server for
                    // OPENTIX_AGREEMENT config, and AgreementResultCallback opens the page once
                    // the result arrives.
                    requestConfig(1, "OPENTIX_AGREEMENT", AgreementResultCallback(this@ConsumerMessageActivity))
                }
            },
            0,
            length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        spannable.setSpan(
            ForegroundColorSpan(ContextCompat.getColor(this, R.color.prec_blue)), 0, length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }

    class AgreementResultCallback(private val activity: ConsumerMessageActivity) : (ServerConfigResult?) -> Unit {
        override fun invoke(result: ServerConfigResult?) {
            val params = result?.result?.params
            // A null result or null params does nothing, so a tap with no config shows no screen.
            if (params != null) {
                val title = params["OPENTIX_AGREEMENT_TITLE"] ?: ""
                val body1 = params["OPENTIX_AGREEMENT_BODY1"]
                val body2 = params["OPENTIX_AGREEMENT_BODY2"] ?: ""
                // The two body parts are joined without a separator. If body1 is null and body2 is
                // "<p>b</p>", the page receives "<p>b</p>".
                val mergedHtml = "${body1 ?: ""}$body2"

                val intent = Intent(activity, HtmlMessageActivity::class.java)
                intent.putExtra("data", mergedHtml)
                intent.putExtra("title", title)
                activity.startActivityAnimated(intent)
            }
        }
    }

    // 設定訊息列表
    fun setupMessageList() {
        // A one-column vertical GridLayoutManager lays items out as a single vertical list.
        findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recycler_message).layoutManager = GridLayoutManager(this@ConsumerMessageActivity, 1).apply {
            orientation = LinearLayoutManager.VERTICAL
        }

        findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recycler_message).adapter = MessageAdapter(
            this,
            messages,
            object : MessageAdapter.MessageListener {
                override fun onMessageSelected(m: ConsumerMessageItem) {
                    showMessageDetail(this@ConsumerMessageActivity, m)

                    val messageId = this@ConsumerMessageActivity.getPref("messageId", "")
                    val userId = this@ConsumerMessageActivity.getPref("userId", "000")
                    val messageAccount = this@ConsumerMessageActivity.getPref("messageAccount", "")

                    // The tapped id is added to the stored read set. Because it is a set, tapping
                    // the same message twice does not grow it. For example, stored [2,5] plus id 5
                    // stays [2,5].
                    val messageIds: MutableSet<Int> = if (messageId.isNotEmpty()) {
                        val alList = Gson().fromJson<Set<Int>>(messageId, MessageIdSetTypeToken().type)
                        alList.toMutableSet().apply { this.add(m.id) }
                    } else {
                        mutableSetOf(m.id)
                    }

                    // The unread count is total minus read. With 10 messages and read ids [2,5,7],
                    // it is 7.
                    this@ConsumerMessageActivity.retryCount = messages.size - messageIds.size

                    val messageAccountMap: MutableMap<String, Set<Int>> = if (messageAccount.isEmpty()) {
                        mutableMapOf()
                    } else {
                        val messageAccountList = Gson().fromJson<Map<String, Set<Int>>>(messageAccount, MessageAccountMapTypeToken().type)
                        messageAccountList.toMutableMap()
                    }

                    // The read set is stored under the current userId, with "000" when no user is
                    // set, replacing any earlier set for that key. Other accounts' entries are
                    // kept.
                    messageAccountMap[userId] = messageIds

                    // All three preferences are written on each selection, so messageId,
                    // messageCount and messageAccount stay in step with each other.
                    this@ConsumerMessageActivity.savePrefString("messageId", Gson().toJson(messageIds))
                    this@ConsumerMessageActivity.savePrefString("messageCount", retryCount.toString())
                    this@ConsumerMessageActivity.savePrefString("messageAccount", Gson().toJson(messageAccountMap))
                }
            }
        )

        val messageId = getPref("messageId", "")
        // This computes the unread count before any tap. With 5 messages and stored [1,4], it
        // gives 3.
        val messagesSize = if (messageId.isNotEmpty()) {
            val messageIdList: Set<Int> = Gson().fromJson(messageId, MessageIdSetReadToken().type)
            messages.size - messageIdList.size
        } else {
            val messagesRet = mutableSetOf<Int>()
            // When nothing is stored yet, an empty JSON set is saved, so later reads find a
            // non-empty string and parse it. The count is then the full list size.
            savePrefString("messageId", Gson().toJson(messagesRet))
            messages.size - messagesRet.size
        }

        this.retryCount = messagesSize
        savePrefString("messageCount", retryCount.toString())
    }

    // 選單按鈕觸發選單視窗
    private fun onMenuClick(view: View) {
        showMenuDialog()
    }
    private fun onBackClick(view: View) {
        finish()
    }
    // 點擊訊息列表項目，顯示訊息詳情
    private fun showMessageDetail(activity: ConsumerMessageActivity, m: ConsumerMessageItem) {
        val messageDetailArea = activity.findViewById<LinearLayout>(R.id.message_detail_area)
        messageDetailArea.visibility = View.VISIBLE

        val messageDetailTitleText = activity.findViewById<TextView>(R.id.detail_title)
        val messageDetailDateText = activity.findViewById<TextView>(R.id.detail_date)
        val messageDetailContentText = activity.findViewById<TextView>(R.id.detail_message)
        val messageDetailLocationText = activity.findViewById<TextView>(R.id.detail_location)
        val messageDetailEventDateText = activity.findViewById<TextView>(R.id.detail_eventDate)
        val messageDetailLinkText = activity.findViewById<TextView>(R.id.detail_link)

        // Each field is hidden when empty and shown when filled. Because the panel is reused, this
        // also clears any field left visible by the previous message.
        if (m.title.isEmpty()) {
            messageDetailTitleText.visibility = View.GONE
        } else {
            messageDetailTitleText.visibility = View.VISIBLE
            messageDetailTitleText.text = CommonUtil.toPlainText(m.title)
        }

        if (m.messageDate.isEmpty()) {
            messageDetailDateText.visibility = View.GONE
        } else {
            messageDetailDateText.visibility = View.VISIBLE
            messageDetailDateText.text = m.messageDate
        }

        if (m.getEvent().isEmpty()) {
            messageDetailContentText.visibility = View.GONE
        } else {
            messageDetailContentText.visibility = View.VISIBLE
            // The event text is first run through toPlainText and then through toSpanned, rather
            // than the raw event being passed to toSpanned.
            messageDetailContentText.text = CommonUtil.toSpanned(CommonUtil.toPlainText(m.getEvent()))
        }

        if (m.eventLocation.isEmpty()) {
            messageDetailLocationText.visibility = View.GONE
        } else {
            messageDetailLocationText.visibility = View.VISIBLE
            messageDetailLocationText.text = m.eventLocation
        }

        if (m.getEventDate().isEmpty()) {
            messageDetailEventDateText.visibility = View.GONE
        } else {
            messageDetailEventDateText.visibility = View.VISIBLE
            messageDetailEventDateText.text = m.getEventDate()
        }

        if (m.link.isEmpty()) {
            messageDetailLinkText.visibility = View.GONE
        } else {
            messageDetailLinkText.visibility = View.VISIBLE
            messageDetailLinkText.movementMethod = android.text.method.LinkMovementMethod.getInstance()
            messageDetailLinkText.text = messageDetailLinkText.text.toString() // drops the spans of the message shown before

            // The cast relies on the movement method set two lines above, which makes the text
            // stored here Spannable.
            val linkContent = messageDetailLinkText.text as Spannable
            val url = m.link
            val length = linkContent.toString().length

            // Only links starting with "http" (this includes "https") get the click and colour
            // spans. Other links show the label text with no span.
            if (url.startsWith("http")) {
                linkContent.setSpan(LinkClickSpan(url, activity), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                linkContent.setSpan(
                    ForegroundColorSpan(ContextCompat.getColor(activity, R.color.prec_blue)),
                    0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }
    }
    private fun hideMessageDetail(view: View) {
        findViewById<LinearLayout>(R.id.message_detail_area).visibility = View.GONE
    }

    private fun toggleAgreementCheck(activity: ConsumerMessageActivity, view: View) {
        // Flips both the flag and the icon together, so the checkbox image always matches the
        // value onAgreeClick reads.
        if (!activity.agreementChecked) {
            activity.agreementChecked = true
            activity.findViewById<ImageView>(R.id.agreement_check).setImageDrawable(
                androidx.core.content.ContextCompat.getDrawable(activity, R.drawable.check_checked)
            )
        } else {
            activity.agreementChecked = false
            activity.findViewById<ImageView>(R.id.agreement_check).setImageDrawable(
                androidx.core.content.ContextCompat.getDrawable(activity, R.drawable.check_unchecked)
            )
        }
    }

    // onDisagree: WHEN [#disagree_personal_info] IS CLICKED
    private fun onDisagreeClick(
        activity: ConsumerMessageActivity,
        doubleMessage: String,
        confirm: String,
        cancel: String,
        ver: String,
        view: View
    ) {
        // The first listener is the confirming action: it dismisses the dialog, stops the recheck
        // timer, and sends "N" with the form version. The second listener only dismisses the
        // dialog, leaving the panel and timer as they were.
        activity.showConfirmDialogWithText(
            doubleMessage,
            { dialog, which ->
                dialog.dismiss()
                activity.timer?.cancel()

                // 送出後不需要額外動作
                val emptyAction = {}

                // The consent panel is passed along with an empty callback, so nothing extra runs
                // here after the feedback is sent.
                activity.sendFeedback(
                    "N",
                    ver,
                    activity.findViewById<LinearLayout>(R.id.personal_info_area),
                    emptyAction
                )
            },
            { dialog, which -> dialog.dismiss() },
            confirm,
            cancel
        )
    }

    // onAgree: WHEN [#agree_personal_info] IS CLICKED
    private fun onAgreeClick(
        activity: ConsumerMessageActivity,
        notice: String,
        ver: String,
        finishMsg: String,
        term: String,
        view: View
    ) {
        // Without the checkbox ticked, the panel stays open and a toast shows the
        // agreement_check_tips string with the term text filled in.
        if (activity.agreementChecked) {
            // Cancelling first stops a pending recheck from reopening the panel while the feedback
            // screen is in use.
            activity.timer?.cancel()

            val intent = Intent(activity, FeedBackPersonalInfoActivity::class.java)
            intent.putExtra("notice", notice)
            intent.putExtra("ver", ver)
            intent.putExtra("finishMsg", finishMsg)
            activity.startActivityAnimated(intent)

            activity.findViewById<LinearLayout>(R.id.personal_info_area).visibility = View.GONE
        } else {
            activity.showToast(activity.getString(R.string.agreement_check_tips, term))
        }
    }

    private fun hidePersonalInfo(activity: ConsumerMessageActivity) {
        // Only hides the panel. The timer keeps running, so the check can show the panel again
        // when it finishes.
        activity.findViewById<LinearLayout>(R.id.personal_info_area).visibility = View.GONE
    }

    // ==========================================
    //                 底部選單 (Footer Nav)
    // ==========================================

    // 我的最愛
    private fun onFavoriteClick(view: View) {
        // Each footer handler ignores the clicked view and calls the matching open method.
        openFavorites()
    }

    // QR Code
    private fun onQrCodeClick(view: View) {
        openCouponOrItem()
    }

    // 表演藝術活動
    private fun onArtEventClick(view: View) {
        openArtEvent()
    }

    // 活動地圖
    private fun onMapClick(view: View) {
        openArtEventMap()
    }

    // 帳號資訊
    private fun onAccountInfoClick(view: View) {
        openPassportOrAccount()
    }


    companion object {
        /** callback 記錄 API 回應用 */
        fun showToast(activity: ConsumerMessageActivity, message: String) {
            activity.logMessage(message)
        }
    }
}
