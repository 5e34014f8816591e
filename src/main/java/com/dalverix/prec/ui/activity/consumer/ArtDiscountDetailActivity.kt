/*
 * Shows the detail screen for one art event. onCreate reads the event id, type and footer choice
 * from the Intent, sends a detail request built from the stored authorization token, and wires the
 * header, favorite and footer clicks. The companion's onDetailResult hands a result to bindDetail.
 * bindDetail shows only the action buttons the response lists, loads the header image with Glide,
 * and fills a non-scrolling RecyclerView of title and body rows inside the outer ScrollView, with
 * rows separated by DividerDecoration. isFavorite, eventId and eventType are set in onCreate or
 * bindDetail and are read later by click handlers and log messages.
 */
package com.dalverix.prec.ui.activity.consumer

import android.content.Intent
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.View

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dalverix.prec.R
import com.dalverix.prec.network.dataModule.ArtEventDetailData
import com.dalverix.prec.network.dataModule.ArtEventDetailResult
import com.dalverix.prec.ui.BaseActivity

import app.adapter.ArtEventDetailAdapter
import app.api.ApiRequests
import app.config.model.CouponEventType
import app.consumer.coupon.EventDetailCallback

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.gson.Gson

import android.widget.Button
import android.widget.ImageView
import android.widget.ScrollView

/**
 * 藝文活動詳情頁
 */
class ArtDiscountDetailActivity : BaseActivity() {
    /**
     * Static-style entry points that take the activity as an argument and forward to its instance
     * methods, so callers need no other handle on the screen.
     */
    companion object {
        fun onDetailResult(activity: ArtDiscountDetailActivity, result: ArtEventDetailResult) {
            activity.bindDetail(result)
        }

        /**
         * The message is only logged; nothing on screen changes.
         */
        fun onImageLoaded(activity: ArtDiscountDetailActivity, message: String) {
            activity.logMessage(message)
        }
    }

    /**
     * Each view property is a getter that repeats findViewById on every access, so no view is
     * cached and none may be read before setContentView runs in onCreate.
     */
    private val btn_art_favorite_favor get() = findViewById<Button>(R.id.btn_art_favorite_favor)
    private val image_foot_coupon get() = findViewById<ImageView>(R.id.image_foot_coupon)
    private val image_discount get() = findViewById<ImageView>(R.id.image_discount)
    private val header_back get() = findViewById<ImageView>(R.id.header_back)
    private val header_menu get() = findViewById<ImageView>(R.id.header_menu)
    private val btn_art_discount_use get() = findViewById<Button>(R.id.btn_art_discount_use)
    private val foot_favorite get() = findViewById<Button>(R.id.foot_favorite)
    private val foot_QRCode get() = findViewById<Button>(R.id.foot_QRCode)
    private val foot_art_event get() = findViewById<Button>(R.id.foot_art_event)
    private val foot_map get() = findViewById<Button>(R.id.foot_map)
    private val foot_account_info get() = findViewById<Button>(R.id.foot_account_info)
    private val btn_art_scan get() = findViewById<Button>(R.id.btn_art_scan)
    private val btn_art_checkin get() = findViewById<Button>(R.id.btn_art_checkin)
    private val btn_art_share get() = findViewById<Button>(R.id.btn_art_share)
    private val btn_art_web_link get() = findViewById<Button>(R.id.btn_art_web_link)
    private val btn_art_bought get() = findViewById<Button>(R.id.btn_art_bought)
    private val recycler_detail get() = findViewById<RecyclerView>(R.id.recycler_detail)
    private val scrollView get() = findViewById<ScrollView>(R.id.scrollView)
    /**
     * Comes from the response's favorite flag in bindDetail, or becomes true after a successful
     * addFavorite; it decides whether a favorite tap sends another add request.
     */
    private var isFavorite = false
    /**
     * Falls back to an empty string when the Intent lacks the extra, and is still used in the
     * request, addFavorite and log messages.
     */
    private var eventId = ""
    private var eventType = ""

    /**
     * 更新收藏按鈕狀態
     */
    private fun updateFavoriteButton(){
        // Opens the favored dialog on every call and restyles the button as collected. It runs
        // after a successful add and also when the event is already a favorite, so a repeat tap
        // only reopens the dialog.
        showCustomDialog(this@ArtDiscountDetailActivity, R.layout.dialog_art_favored, null,
            getString(R.string.art_discount_detail_favored)) { dismissDialogHelper() }
        btn_art_favorite_favor.background = getDrawable(R.drawable.radius_button_blue)
        btn_art_favorite_favor.text = getString(R.string.collected)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_artdiscountdetail)

        // A missing footer extra defaults to 3, which selects the coupon icon; values other than
        // 1, 3 and 4 leave the footer icon unchanged.
        when(intent.getIntExtra("footer", 3)) {
            1 ->  setThemeImage(
                getDrawable(R.drawable.ic_event_selected),
                getDrawable(R.drawable.ic_event_selected_pressed),
                image_foot_coupon)
            3 -> setThemeImage(
                getDrawable(R.drawable.ic_coupon_selected),
                getDrawable(R.drawable.ic_coupon_selected_pressed),
                image_foot_coupon)
            4 -> setThemeImage(
                getDrawable(R.drawable.ic_coupon_change_selected),
                getDrawable(R.drawable.ic_coupon_change_selected_pressed),
                image_foot_coupon)
        }

        eventId = intent.getStringExtra("id") ?: ""
        eventType = intent.getStringExtra("type") ?: ""

        // Clips the image to the view's outline, such as a rounded background shape.
        image_discount.clipToOutline = true

        val token = getPref("authorization", "")
        // The request body is the Gson JSON of the type and id pair.
        val data = ArtEventDetailData(eventType, eventId)
        val jsonData = Gson().toJson(data)

        // The loading dialog opens before the request so it covers the wait for the response.
        showLoading(this@ArtDiscountDetailActivity, getString(R.string.loading))
        ApiRequests.shared.getArtEventDetail(token, jsonData, EventDetailCallback(this))

        header_back.setOnClickListener {
            this.finish()
        }

        header_menu.setOnClickListener {
            showMenuDialog()
        }

        btn_art_discount_use.setOnClickListener {

        }

        btn_art_favorite_favor.setOnClickListener {
            // isReload is set to "Y" before the add request, whatever its outcome. isFavorite
            // flips only when the callback reports true, so a failed add leaves the button
            // unchanged and a later tap tries again.
            if(!isFavorite) {
                savePrefString("isReload", "Y")
                addFavorite(eventType, eventId) {
                    if(it) {
                        isFavorite = true
                        updateFavoriteButton()
                    }
                }
            } else {
                updateFavoriteButton()
            }
        }

        foot_favorite.setOnClickListener {
            openFavorites()
        }

        foot_QRCode.setOnClickListener {
            openCouponOrItem()
        }

        foot_art_event.setOnClickListener {
            openArtEvent()
        }

        foot_map.setOnClickListener {
            openArtEventMap()
        }

        foot_account_info.setOnClickListener {
            openPassportOrAccount()
        }
    }

    /**
     * Replaces the transition with a fade in both directions whenever the screen pauses.
     */
    override fun onPause() {
        super.onPause()
        overridePendingTransition(R.anim.fade, R.anim.fade)
    }

    /**
     * 處理API回應結果
     */
    fun bindDetail(result: ArtEventDetailResult) {
        // Each server button is matched by comparing its buttonId with the toString of a
        // CouponEventType value. A match makes the matching view visible and sets its click
        // action. Unknown ids are ignored, and views for buttons the response omits keep the
        // visibility from the layout.
        result.result.let {resultData->
            val buttonList = resultData.buttons
            if(buttonList != null) {
                logMessage("buttonList size: ${buttonList.size}")

                // The lit label lets return@lit skip to the next button, like continue, when a
                // button has no history list.
                buttonList.forEach lit@{ button ->
                    when (button.buttonId) {
                        CouponEventType.COUPON.toString() -> {
                            val historyList = button.historyList
                            if(historyList == null) {
                                return@lit
                            }

                            // A non-empty history turns the button green with a completed label,
                            // and a tap shows that history in a balloon anchored to the button. An
                            // empty history leaves the styling alone, and a tap opens
                            // CouponSelectActivity.
                            btn_art_scan.visibility = View.VISIBLE
                            if(historyList.isNotEmpty()) {
                                btn_art_scan.background = ContextCompat.getDrawable(this@ArtDiscountDetailActivity, R.drawable.radius_button_green)
                                btn_art_scan.text = getString(R.string.Coupon_Redeem_Complete)
                                btn_art_scan.setOnClickListener {
                                    showHistoryBalloon(this@ArtDiscountDetailActivity, historyList, btn_art_scan)
                                }
                            } else {
                                btn_art_scan.setOnClickListener {
                                    startActivity(Intent(this@ArtDiscountDetailActivity, CouponSelectActivity::class.java))
                                }
                            }
                        }
                        // Same rule as the coupon branch, applied to the check-in button.
                        CouponEventType.CHECK_IN.toString() -> {
                            val historyList = button.historyList
                            if(historyList == null) {
                                return@lit
                            }

                            btn_art_checkin.visibility = View.VISIBLE
                            if(historyList.isNotEmpty()) {
                                btn_art_checkin.background = ContextCompat.getDrawable(this@ArtDiscountDetailActivity, R.drawable.radius_button_green)
                                btn_art_checkin.text = getString(R.string.CheckIn_Complete)
                                btn_art_checkin.setOnClickListener {
                                    showHistoryBalloon(this@ArtDiscountDetailActivity, historyList, btn_art_checkin)
                                }
                            } else {
                                btn_art_checkin.setOnClickListener {
                                    startActivity(Intent(this@ArtDiscountDetailActivity, CouponSelectActivity::class.java))
                                }
                            }
                        }
                        CouponEventType.FAVORITE.toString() -> {
                            // A null flag counts as "N", and only the exact string "Y" marks a
                            // favorite. The button is restyled only in the favorite case and is
                            // never reset to the unfavored look here.
                            isFavorite = (resultData.favorite ?: "N") == "Y"
                            btn_art_favorite_favor.visibility = View.VISIBLE
                            if(isFavorite) {
                                btn_art_favorite_favor.background = getDrawable(R.drawable.radius_button_blue)
                                btn_art_favorite_favor.text = getString(R.string.collected)
                            }
                        }
                        // The share button appears only for a non-null, non-empty URL, which
                        // shareText receives as is.
                        CouponEventType.SHARE.toString() ->
                            button.url?.let { shareUrl ->
                                if(shareUrl.isNotEmpty()) {
                                    btn_art_share.visibility = View.VISIBLE
                                    btn_art_share.setOnClickListener {
                                        shareText(shareUrl)
                                    }
                                }
                            }
                        CouponEventType.WEBLINK.toString() -> {
                            val url = button.url
                            if (!url.isNullOrEmpty()) {
                                btn_art_web_link.visibility = View.VISIBLE
                                btn_art_web_link.setOnClickListener {
                                    val intent = Intent(Intent.ACTION_VIEW)
                                    intent.data = Uri.parse(url)
                                    // Any exception, such as no app handling the URL, is
                                    // swallowed, so the tap then does nothing.
                                    try { startActivity(intent) } catch (ignored: Exception) { }
                                }
                            }
                        }
                        // The URL is captured once per button. With an empty history, a tap opens
                        // it only if it is non-empty; with a non-empty history, the button shows
                        // the temporary-coupon label and a tap shows the history balloon.
                        CouponEventType.T_COUPON.toString() -> {
                            val url = button.url
                            val historyList = button.historyList
                            if(historyList == null) {
                                return@lit
                            }

                            btn_art_bought.visibility = View.VISIBLE
                            if(historyList.isNotEmpty()) {
                                btn_art_bought.background = ContextCompat.getDrawable(this@ArtDiscountDetailActivity, R.drawable.radius_button_green)
                                btn_art_bought.text = getString(R.string.temp_coupon)
                                btn_art_bought.setOnClickListener {
                                    showHistoryBalloon(this@ArtDiscountDetailActivity, historyList, btn_art_bought)
                                }
                            } else {
                                btn_art_bought.setOnClickListener {
                                    if(!url.isNullOrEmpty()) {
                                        val intent = Intent(Intent.ACTION_VIEW)
                                        intent.data = Uri.parse(url)
                                        try { startActivity(intent) } catch (ignored: Exception) { }
                                    }
                                }
                            }


                        }
                    }
                }
            }

            // The discount-use button is hidden whenever a result is bound.
            btn_art_discount_use.visibility = View.GONE

            if(resultData.imageUrl.isNullOrEmpty()) {
                image_discount.visibility = View.GONE
            } else if(!resultData.imageUrl!!.startsWith("https")) {
                image_discount.visibility = View.GONE
            } else {
                image_discount.visibility = View.VISIBLE
                try {
                    // Skips Glide's memory cache and requests a 1600 by 1100 size. Both listener
                    // methods return false, so Glide still sets the image or its failure state on
                    // the view.
                    Glide.with(this@ArtDiscountDetailActivity)
                        .load(resultData.imageUrl)
                        .placeholder(R.drawable.placeholder)
                        .skipMemoryCache(true)
                        .override(1600, 1100)
                        .listener(object : RequestListener<Drawable> {
                            override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                                // 記錄訊息
                                logMessage("圖片載入成功")
                                return false
                            }

                            // On failure the view is hidden, and the log line names the event
                            // title, id and URL.
                            override fun onLoadFailed(exception: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                                // 隱藏圖片ImageView
                                image_discount.visibility = View.GONE

                                val exceptionMsg = "載入${resultData.title}($eventId)圖片失敗(${resultData.imageUrl})"
                                // 記錄訊息並發出Firebase Exception
                                logMessage("$exceptionMsg: $exception")
                                logException(exception, exceptionMsg)
                                return false
                            }
                        })
                        .into(image_discount)
                } catch (e: Exception) {
                    // 記錄訊息並發出Firebase Exception
                    logException(e, "載入圖片失敗(${resultData.imageUrl})")
                }
            }

            // Vertical scrolling is turned off, so the RecyclerView lays out its rows inside the
            // outer ScrollView, which does all the scrolling.
            val viewManager = object : LinearLayoutManager(this@ArtDiscountDetailActivity) {
                override fun canScrollVertically(): Boolean {
                    return false
                }
            }
            viewManager.orientation = LinearLayoutManager.VERTICAL

            recycler_detail.run {
                layoutManager = viewManager
                addItemDecoration(DividerDecoration(getDrawable(R.drawable.recyclerview_divider)!!))
            }

            try {
                // Null title or body lists become empty lists. Any exception while building the
                // adapter is logged together with the whole result instead of being thrown.
                val viewAdapter = ArtEventDetailAdapter(
                    this@ArtDiscountDetailActivity,
                    resultData.title ?: listOf(),
                    resultData.body ?: listOf()
                )

                recycler_detail.adapter = viewAdapter
            } catch (e: java.lang.Exception) {
                // 記錄異常訊息並發出Firebase Exception
                logException(e, "查詢Detail($eventId)錯誤: $resultData")
            }

            // Returns to the top after the content is replaced.
            scrollView.smoothScrollTo(0, 0)
        }
    }

    /**
     * RecycerView分隔線
     */
    inner class DividerDecoration(private val divider: Drawable): RecyclerView.ItemDecoration() {
        /**
         * One Rect is reused for every divider drawn, so no Rect is allocated per child on each
         * draw.
         */
        private val dividerBounds = Rect()

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            // We can supply forced insets for each item view here in the Rect
            val position = parent.getChildAdapterPosition(view)
            // Every item except the adapter's last reserves the divider's height below itself.
            // With 3 items, positions 0 and 1 get the offset and position 2 gets none.
            if (position < parent.adapter!!.itemCount - 1) {
                outRect.set(0, 0, 0, divider.intrinsicHeight)
            }
        }

        override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            val left = 0
            val right = parent.width
            // Subtracting one skips the last attached child. With 1 child the count is 0 and
            // nothing is drawn; with 4 children, dividers go under children 0 to 2.
            val childCount = parent.childCount - 1

            // 最後一個View不畫分隔線
            if(childCount > 0) {
                for (i in 0 until childCount) {
                    val child = parent.getChildAt(i)
                    parent.getDecoratedBoundsWithMargins(child, dividerBounds)
                    // The bottom is taken from the decorated bounds plus the rounded translationY,
                    // so the divider follows item animations. Its top sits one intrinsic height
                    // above, inside the space getItemOffsets reserved.
                    val bottom = dividerBounds.bottom + Math.round(child.translationY)
                    val top = bottom - divider.intrinsicHeight

                    divider.setBounds(left, top, right, bottom)
                    divider.draw(canvas)
                }
            }
        }
    }
}
