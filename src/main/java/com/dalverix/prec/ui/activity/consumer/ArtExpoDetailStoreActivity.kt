/*
 * Shows the detail page of one art event or exhibition, chosen by the id and type passed in the
 * intent, and lets the user favorite it, open its links and check out its deal. onCreate picks the
 * footer icons by user role, reads the intent extras and posts a detail request. The response
 * reaches bindDetail on the UI thread, which shows only the action buttons the server lists and
 * fills in the serial code, the image and the detail rows. The checkout area depends on shared
 * flags (isFavorite, isLoaded, isUsed, isExpired) that are set from the intent, the response and
 * user actions, and updateCheckoutState reads them after each change. Checkout goes through two
 * dialogs before confirmUseActivity posts the use request; on success it marks the item used and
 * refreshes the checkout area.
 */
package com.dalverix.prec.ui.activity.consumer

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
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

import app.adapter.ArtEventDetailAdapter
import app.api.ApiRequests
import app.config.AppConfig
import app.config.model.CommonUtil
import app.config.model.CouponEventType
import app.config.model.PartyType

import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.ScrollView

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * 藝術展/活動，商家版
 */
class ArtExpoDetailStoreActivity : BaseActivity() {
    /**
     * Each view property below is a getter that calls findViewById on every access, so no view is
     * cached, and none can be used before setContentView runs in onCreate.
     */
    private val image_foot_coupon get() = findViewById<ImageView>(R.id.image_foot_coupon)
    private val image_discount get() = findViewById<ImageView>(R.id.image_discount)
    private val header_back get() = findViewById<ImageView>(R.id.header_back)
    private val header_menu get() = findViewById<ImageView>(R.id.header_menu)
    private val btn_art_favorite_favor get() = findViewById<Button>(R.id.btn_art_favorite_favor)
    private val foot_detail get() = findViewById<Button>(R.id.foot_detail)
    private val foot_message get() = findViewById<Button>(R.id.foot_message)
    private val foot_QRCode get() = findViewById<Button>(R.id.foot_QRCode)
    private val foot_map get() = findViewById<Button>(R.id.foot_map)
    private val foot_account_info get() = findViewById<Button>(R.id.foot_account_info)
    private val message_amount_footer get() = findViewById<TextView>(R.id.message_amount_footer)
    private val text_checkout_zone get() = findViewById<RelativeLayout>(R.id.text_checkout_zone)
    private val text_checkout get() = findViewById<TextView>(R.id.text_checkout)
    private val btn_art_checkin get() = findViewById<Button>(R.id.btn_art_checkin)
    private val btn_art_scan get() = findViewById<Button>(R.id.btn_art_scan)
    private val btn_art_share get() = findViewById<Button>(R.id.btn_art_share)
    private val btn_art_web_link get() = findViewById<Button>(R.id.btn_art_web_link)
    private val btn_art_bought get() = findViewById<Button>(R.id.btn_art_bought)
    private val text_pcode get() = findViewById<TextView>(R.id.text_pcode)
    private val image_pcode get() = findViewById<ImageView>(R.id.image_pcode)
    private val text_pcode_zone get() = findViewById<RelativeLayout>(R.id.text_pcode_zone)
    private val discount_zone get() = findViewById<RelativeLayout>(R.id.discount_zone)
    private val recycler_detail get() = findViewById<RecyclerView>(R.id.recycler_detail)
    private val scrollView get() = findViewById<ScrollView>(R.id.scrollView)
    /**
     * Read from the "id" extra, or empty if it is missing. It is sent in the detail, click-history
     * and use requests and is added to log lines.
     */
    private var activityId: String = ""
    private var title: String = ""
    /**
     * Read from the "type" extra. It goes into the detail request and the favorite calls, and is
     * passed back to ArtExpoActivity when navigating back.
     */
    private var type: String = ""
    /**
     * Checked only by the favorite button: "EC" or "EXP" requires login to add a favorite, and
     * "GEN" blocks removing one.
     */
    private var category: String = ""
    /**
     * Set in bindDetail to true only when the detail's appDeal is exactly "Y". It is one of the
     * two flags that must both be true before checkout is shown.
     */
    internal var isLoaded = false
    private var isFavorite = false
    /**
     * Starts from the detail's used field ("Y" means true) and is switched to true after a
     * successful use request.
     */
    internal var isUsed = false
    /**
     * When true, the checkout area and the serial code are never shown.
     */
    private var isFromArtEvent = false
    /**
     * When true, navigateBack opens ArtExpoActivity instead of just finishing.
     */
    private var isFromArtExpo = false //判斷是否從列表點進來
    /**
     * Taken from the "isExpire" extra, which is spelled differently from the field. Only
     * updateCheckoutState reads it.
     */
    private var isExpired = false

    override fun onPause() {
        // This runs on every pause, not only when the screen closes, so the same resource pair is
        // applied whenever this screen leaves the foreground.
        super.onPause()
        //沒有離開動畫，也沒有進入動畫
        overridePendingTransition(
            R.anim.anim_no_animation,
            R.anim.anim_no_animation
        )
    }

    override fun onBackPressed() {
        // Both the system back key and the header back arrow go through navigateBack, so the two
        // behave the same.
        navigateBack()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This must come first, because every view getter above looks its view up in this layout.
        setContentView(R.layout.activity_store_art_expo_detail)

        //將圖案換成需要的樣式
        val int = intent.getIntExtra("footer", 3)
        // The "footer" extra defaults to 3. Values outside 1 to 4 match no branch, so
        // setThemeImage is never called and the icon keeps its layout default.
        logMessage("Sam changeFooter int = $int")
        // Consumers get one set of selected/unselected drawables and every other role gets the
        // store set. For example, a consumer with no extra gets the message icons.
        if (userRole == PartyType.CONSUMER) {
            when (int) {
                1 -> {
                    setThemeImage(
                        getDrawable(R.drawable.icon_web_select),
                        getDrawable(R.drawable.icon_web_unselect),
                        image_foot_coupon
                    )
                }
                2 -> {
                    setThemeImage(
                        getDrawable(R.drawable.icon_detail_select),
                        getDrawable(R.drawable.icon_detail_unselect),
                        image_foot_coupon
                    )
                }
                3 -> {
                    setThemeImage(
                        getDrawable(R.drawable.icon_mesage_select),
                        getDrawable(R.drawable.icon_mesage_unselect),
                        image_foot_coupon
                    )
                }
                4 -> {
                    setThemeImage(
                        getDrawable(R.drawable.ic_footer_coupon_select),
                        getDrawable(R.drawable.ic_footer_coupon_unselect),
                        image_foot_coupon
                    )
                }
            }
        } else {
            logMessage("Sam changeFooter STORE")
            when (int) {
                1 -> {
                    setThemeImage(
                        getDrawable(R.drawable.icon_store_web_select),
                        getDrawable(R.drawable.icon_store_web_unselect),
                        image_foot_coupon
                    )
                }
                2 -> {
                    setThemeImage(
                        getDrawable(R.drawable.icon_store_detail_select),
                        getDrawable(R.drawable.icon_store_detail_unselect),
                        image_foot_coupon
                    )
                }
                3 -> {
                    setThemeImage(
                        getDrawable(R.drawable.icon_store_mesage_select),
                        getDrawable(R.drawable.icon_store_mesage_unselect),
                        image_foot_coupon
                    )
                }
                4 -> {
                    setThemeImage(
                        getDrawable(R.drawable.ic_footer_coupon_select_store),
                        getDrawable(R.drawable.ic_footer_coupon_unselect_store),
                        image_foot_coupon
                    )
                }
            }
        }

        //取得服務主鍵
        activityId = intent.getStringExtra("id").orEmpty()
        //取得服務名稱
        title = intent.getStringExtra("title").orEmpty()
        //取得索票類別
        type = intent.getStringExtra("type").orEmpty()

        //用來判斷顯示的按鈕
        isFromArtEvent = intent.getBooleanExtra("isFromArtEvent", false)
        // 判斷是否從藝術節到
        isFromArtExpo = intent.getBooleanExtra("isFromArtExpo", false)
        // 判斷是否從展覽或活動來的
        category = intent.getStringExtra("category").orEmpty()

        // 判斷票券是否已過期
        isExpired = intent.getBooleanExtra("isExpire", false)

        //設定圖片圓角
        image_discount.clipToOutline = true

        //取得展覽詳細訊息
        val pref = getPref("authorization", "")
        // If the extras are missing, both fields are sent as empty strings.
        val body = Gson().toJson(ArtEventDetailData(type, activityId))
        showLoading(this, getString(R.string.loading))
        // The detail request is sent before the listeners below are wired. Views are changed only
        // inside runOnUiThread, through bindDetail.
        ApiRequests.postArtEventDetail(
            pref, body,
            object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    hideLoading()

                    showMessage(getString(R.string.network_error))
                }

                override fun onResponse(call: Call, response: Response) {
                    hideLoading()
                    // On success the body is read once and parsed with Gson. On any non-2xx status
                    // a generic error is shown, the response is closed and bindDetail never runs,
                    // so every optional button stays hidden.
                    if (response.isSuccessful) {
                        val result = Gson().fromJson<ArtEventDetailResult>(
                            response.body?.string(),
                            object : TypeToken<ArtEventDetailResult>() {}.type
                        )

                        runOnUiThread {
                            // bindDetail runs once per detail response, so the divider decoration
                            // it adds is attached only once per screen.
                            bindDetail(result)
                        }
                    } else {
                        showMessage(getString(R.string.response_error))
                        response.close()
                    }
                }
            }
        )

        //header返回
        header_back.setOnClickListener {
            navigateBack()
        }

        //header菜單
        header_menu.setOnClickListener {
            showMenuDialog()
        }

        //收藏這檔活動按鈕
        btn_art_favorite_favor.setOnClickListener {
            // Example: a user who is not logged in taps on an "EXP" item; the fail dialog appears
            // and nothing is saved. In every other adding case the "isReload" preference is
            // written before addFavorite reports a result.
            if (!isFavorite) {
                if (!AppConfig.loggedIn && ("EC" == category || "EXP" == category)) {
                    showFavoriteFailDialog()
                } else {
                    //用來告知上一頁需要更新
                    savePrefString("isReload", "Y")

                    //加入收藏清單
                    addFavorite(type, activityId) {
                        // Only a true result changes state. Setting isFavorite and then calling
                        // updateCheckoutState can reveal the checkout area when appDeal was "Y".
                        if (it) {
                            isFavorite = true
                            updateCheckoutState()

                            //顯示收藏成功訊息
                            Toast.makeText(
                                this,
                                getString(R.string.message_favorite_error),
                                Toast.LENGTH_LONG
                            ).show()

                            btn_art_favorite_favor.background = getDrawable(R.drawable.btn_blue_8)
                            btn_art_favorite_favor.text = getString(R.string.action_favorite)
                        }
                    }
                }
            } else {
                //判斷是否非一般活動(一般活動不能取消收藏)
                if ("GEN" != category) {
                    //移除收藏清單
                    removeFavorite(type, activityId) {
                        // Removing a favorite resets the button look, but updateCheckoutState only
                        // acts while isFavorite is true, so it leaves the checkout area as it was.
                        if (it) {
                            isFavorite = false
                            updateCheckoutState()

                            btn_art_favorite_favor.background = getDrawable(R.drawable.btn_white_8)
                            btn_art_favorite_favor.text =
                                getString(R.string.action_tour_unfavor_this)
                        }
                    }
                }
            }
        }

        //詳細資訊
        foot_detail.setOnClickListener {
            openStoreIncome()
        }

        //訊息
        foot_message.setOnClickListener {
            openMessages()
        }

        //QRcode
        foot_QRCode.setOnClickListener {
            openCouponOrItem()
        }

        //地圖
        foot_map.setOnClickListener {
            openArtEventMap()
        }

        //帳號管理
        foot_account_info.setOnClickListener {
            openPassportOrAccount()
        }

        // Gives the footer badge view to the shared message-count helper.
        updateMessageBadge(message_amount_footer)
    }

    /**
     * The extras passed back are the type and title this screen received.
     */
    fun navigateBack() {
        when {
            isFromArtExpo -> {
                val intent = Intent(this, ArtExpoActivity::class.java)
                intent.putExtra("type", type)
                intent.putExtra("title", title)
                // The new screen is started and this one finished in a single call, so back from
                // ArtExpoActivity does not return here.
                startActivityAndFinish(intent)
            }
            else -> {
                finish()
            }
        }
    }

    /**
     * Acts only when isFavorite and isLoaded are both true; otherwise it changes nothing and never
     * hides the area. Order of precedence: used, then expired, then clickable. Example: favorited,
     * appDeal "Y", not used, isExpired true gives a visible area with the expired text and no
     * click handler. In the clickable case the text is left as the layout sets it.
     */
    private fun updateCheckoutState() {
        if ((isFavorite) && isLoaded) {
            //若為一般活動則不要顯示結帳
            if (!isFromArtEvent) {
                text_checkout_zone.visibility = View.VISIBLE

                // Setting the listener to null removes any checkout handler set on an earlier
                // call, e.g. after a successful use.
                if (isUsed) {
                    text_checkout_zone.setOnClickListener(null)
                    text_checkout.text = getString(R.string.action_check_used)
                } else {
                    if (isExpired) {
                        text_checkout_zone.setOnClickListener(null)
                        text_checkout.text = getString(R.string.action_checkout_expired_coupon)
                    } else {
                        text_checkout_zone.setOnClickListener {
                            showCheckoutDialog()
                        }
                    }
                }
            }
        }
    }

    @SuppressLint("SetTextI18n")
    internal fun bindDetail(result: ArtEventDetailResult) {
        val item = result.result
        isLoaded = "Y" == item.appDeal
        isUsed = "Y" == item.used
        // A null button list shows no optional buttons. Each entry is matched by comparing
        // buttonId with the CouponEventType constant's string, and unknown ids are ignored.
        // Buttons that use history appear only when historyList is non-null; link buttons appear
        // only when url is non-empty.
        item.buttons?.let { buttonList ->
            logMessage("buttonList size: ${buttonList.size}")
            buttonList.forEach {
                when {
                    // Consumers only. A non-empty history turns the button gray and makes a tap
                    // show that history. An empty history makes a tap open CouponSelectActivity.
                    it.buttonId == CouponEventType.CHECK_IN.toString() -> {
                        //一開始先隱藏並檢查身分
                        if (userRole == PartyType.CONSUMER) {
                            it.historyList?.let { historyList ->
                                btn_art_checkin.visibility = View.VISIBLE

                                if (historyList.isNotEmpty()) {
                                    btn_art_checkin.background =
                                        ContextCompat.getDrawable(this, R.drawable.btn_gray_8)
                                    btn_art_checkin.text = getString(R.string.action_image_make_sure)
                                    btn_art_checkin.setOnClickListener { view ->
                                        onCheckInClick(historyList, view)
                                    }
                                } else {
                                    btn_art_checkin.setOnClickListener { view ->
                                        onCouponButtonClick(view)
                                    }
                                }
                            }
                        }
                    }
                    // Works the same way as check-in but for the scan button, with its own text
                    // and the onScanClick and onCouponSelectClick handlers.
                    it.buttonId == CouponEventType.COUPON.toString() -> {
                        //一開始先隱藏並檢查身分
                        if (userRole == PartyType.CONSUMER) {
                            it.historyList?.let { historyList ->
                                btn_art_scan.visibility = View.VISIBLE

                                if (historyList.isNotEmpty()) {
                                    btn_art_scan.background =
                                        ContextCompat.getDrawable(this, R.drawable.btn_gray_8)
                                    btn_art_scan.text = getString(R.string.action_image_scan)
                                    btn_art_scan.setOnClickListener { view ->
                                        onScanClick(historyList, view)
                                    }
                                } else {
                                    btn_art_scan.setOnClickListener { view ->
                                        onCouponSelectClick(view)
                                    }
                                }
                            }
                        }
                    }
                    // Share and web-link buttons are set up for every role, as long as the url is
                    // present and non-empty.
                    it.buttonId == CouponEventType.SHARE.toString() -> {
                        it.url?.let { url ->
                            if (!TextUtils.isEmpty(url)) {
                                btn_art_share.visibility = View.VISIBLE

                                btn_art_share.setOnClickListener { view ->
                                    onShareClick(url, view)
                                }
                            }
                        }
                    }
                    it.buttonId == CouponEventType.WEBLINK.toString() -> {
                        it.url?.let { url ->
                            if (!TextUtils.isEmpty(url)) {
                                btn_art_web_link.visibility = View.VISIBLE

                                btn_art_web_link.setOnClickListener { view ->
                                    onWebLinkClick(url, view)
                                }
                            }
                        }
                    }
                    it.buttonId == CouponEventType.FAVORITE.toString() -> {
                        //商家不需要顯示
                        if (userRole == PartyType.CONSUMER) {
                            // A missing favorite field is treated as "N". The state is read from
                            // the item, not the button entry. Without a FAVORITE entry, isFavorite
                            // stays false and checkout cannot appear.
                            val favorite = item.favorite ?: "N"
                            isFavorite = "Y" == favorite
                            btn_art_favorite_favor.visibility = View.VISIBLE

                            if (isFavorite) {
                                btn_art_favorite_favor.background = getDrawable(R.drawable.btn_blue_8)
                                btn_art_favorite_favor.text = getString(R.string.action_favorite)
                                updateCheckoutState()
                            }
                        }
                    }
                    // Not limited by role. The url may be null here; onUrlOpenClick ignores empty
                    // values, so the button then does nothing.
                    it.buttonId == CouponEventType.T_COUPON.toString() -> {
                        val url = it.url
                        it.historyList?.let { historyList ->
                            btn_art_bought.visibility = View.VISIBLE

                            if (historyList.isNotEmpty()) {
                                btn_art_bought.background =
                                    ContextCompat.getDrawable(this, R.drawable.btn_gray_8)
                                btn_art_bought.text = getString(R.string.action_bought)
                                btn_art_bought.setOnClickListener { view ->
                                    onBoughtClick(historyList, view)
                                }
                            } else {
                                btn_art_bought.setOnClickListener { view ->
                                    onUrlOpenClick(url, view)
                                }
                            }
                        }
                    }
                }
            }
        }

        //序號(若為一般活動則不要顯示序號)
        if (!item.ecPcode.isNullOrEmpty() && !isFromArtEvent) {
            // Reached only when ecPcode is non-empty and isFromArtEvent is false. A used item
            // shows the used text and hides the copy icon; an unused one shows the code and a copy
            // icon that calls onCopyPcodeClick.
            if (!item.used.isNullOrEmpty() && "Y" == item.used) {
                //已使用
                text_pcode.text = getString(R.string.action_check_used)
                text_pcode.setTextColor(ContextCompat.getColor(this, R.color.text_8))
                image_pcode.visibility = View.GONE
            } else {
                //未使用
                text_pcode.text = item.ecPcode
                text_pcode.setTextColor(ContextCompat.getColor(this, R.color.text_3))
                image_pcode.visibility = View.VISIBLE
                image_pcode.setOnClickListener { view ->
                    onCopyPcodeClick(item, view)
                }
            }

            text_pcode_zone.visibility = View.VISIBLE
        } else if (item.ecPcode.isNullOrEmpty() && "Y" == item.appDeal) {
            //不需序號, 但仍有可能要結帳
            text_pcode.text = getString(R.string.action_take_right_away_coupon)
            // This branch runs when there is no code but appDeal is "Y", even for art-event
            // entries. When a code exists but isFromArtEvent is true, neither branch runs and the
            // zone keeps its layout visibility.
            text_pcode.setTextColor(ContextCompat.getColor(this, R.color.text_8))
            image_pcode.visibility = View.GONE
            text_pcode_zone.visibility = View.VISIBLE
        }

        //展覽圖片
        if (item.imageUrl.isNullOrEmpty()) {
            // The image area is shown only while there is a URL; a failed load hides it again in
            // onLoadFailed.
            discount_zone.visibility = View.GONE
        } else {
            discount_zone.visibility = View.VISIBLE

            // Glide shows the placeholder while loading, bypasses the memory cache and requests a
            // fixed 1600x1100 size. Returning false from both listener methods lets Glide carry on
            // with its normal handling of the target. The catch only covers errors thrown while
            // the request is being built.
            try {
                //使用Glide套件來讀取圖片
                Glide.with(this)
                    .load(item.imageUrl)
                    .placeholder(R.drawable.default_img)
                    .skipMemoryCache(true)
                    .override(1600, 1100)
                    .listener(object : RequestListener<Drawable> {
                        override fun onLoadFailed(
                            e: GlideException?,
                            model: Any?,
                            target: Target<Drawable>?,
                            isFirstResource: Boolean
                        ): Boolean {
                            discount_zone.visibility = View.GONE

                            logMessage("載入${item.title}($activityId)圖片失敗(${item.imageUrl}): $e")
                            logException(e, "載入${item.title}($activityId)圖片失敗(${item.imageUrl})")
                            return false
                        }

                        override fun onResourceReady(
                            resource: Drawable?,
                            model: Any?,
                            target: Target<Drawable>?,
                            dataSource: DataSource?,
                            isFirstResource: Boolean
                        ): Boolean {
                            logMessage("圖片載入成功")
                            return false
                        }
                    })
                    .into(image_discount)
            } catch (e: Exception) {
                logException(e, "載入圖片失敗(${item.imageUrl})")
            }
        }

        //詳細資訊
        val mLayoutManager = object : LinearLayoutManager(this) {
            // Turning off vertical scrolling keeps the rows from scrolling inside the outer
            // ScrollView, so they move with the page.
            override fun canScrollVertically(): Boolean {
                return false
            }
        }
        mLayoutManager.orientation = LinearLayoutManager.VERTICAL
        recycler_detail.layoutManager = mLayoutManager
        //設定間隔線
        val drawable = getDrawable(R.drawable.recyclerview_divider)!!
        recycler_detail.addItemDecoration(DividerDecoration(drawable))

        try {
            //放入給adapter的資料
            val titleList = item.title ?: emptyList()
            val bodyList = item.body ?: emptyList()

            val recyclerAdapter = ArtEventDetailAdapter(this, titleList, bodyList)

            //設定adapter
            recycler_detail.adapter = recyclerAdapter
        } catch (e: Exception) {
            logException(e, "查詢Detail($activityId)錯誤: $item")
        }

        //將Scroll view移到最上面
        scrollView.smoothScrollTo(0, 0)
    }

    /**
     * The balloon is anchored on the check-in button, found again by id, and lists the history
     * strings from the detail.
     */
    fun onCheckInClick(list: List<String>, view: View) {
        val button = findViewById<Button>(R.id.btn_art_checkin)
        showHistoryBalloon(this, list, button)
    }

    fun onScanClick(list: List<String>, view: View) {
        val button = findViewById<Button>(R.id.btn_art_scan)
        showHistoryBalloon(this, list, button)
    }

    /**
     * Opens the same screen as onCouponButtonClick.
     */
    fun onCouponSelectClick(view: View) {
        this.startActivity(Intent(this, CouponSelectActivity::class.java))
    }

    /**
     * Puts a divider below every row except the last by adapter position. Example: with 3 items,
     * positions 0 and 1 get a bottom offset equal to the drawable's intrinsic height, and position
     * 2 gets none.
     */
    private inner class DividerDecoration internal constructor(private val divider: Drawable) :
        RecyclerView.ItemDecoration() {
        /**
         * Reused for every child in onDraw to avoid allocating a Rect per row.
         */
        private val bounds = Rect()

        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            // Only the bottom offset is set, so rows keep their own left, top and right edges.
            if (parent.getChildAdapterPosition(view) < parent.adapter!!.itemCount - 1) {
                outRect.set(0, 0, 0, divider.intrinsicHeight)
            }
        }

        override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            val left = 0
            val right = parent.width
            val lastPosition = parent.childCount - 1
            // With zero or one attached child there is no gap to fill, so nothing is drawn.
            if (lastPosition <= 0) {
                return
            }
            //先不要畫最後一個道具
            for (i in 0 until parent.childCount - 1) {
                // The loop stops before the last attached child, which has no reserved gap.
                val child = parent.getChildAt(i)

                // The decorated bounds include the bottom offset from getItemOffsets. Their bottom
                // edge plus the child's translationY places the divider inside that gap even while
                // the row is animating. Example: bottom 200 with a 2px divider draws from 198 to
                // 200 across the full width.
                parent.getDecoratedBoundsWithMargins(child, bounds)

                //計算底部
                val bottom = bounds.bottom + Math.round(child.translationY)
                //計算頂部
                val top = bottom - divider.intrinsicHeight

                //設定邊框
                //設定左右
                divider.setBounds(left, top, right, bottom)
                divider.draw(c)
            }
        }
    }

    /**
     * The WEBLINK event is posted first and the link opens without waiting for it. The try covers
     * only startActivity, so an error such as having no app that can open the link is silently
     * dropped. The url comes from bindDetail after a non-empty check.
     */
    fun onWebLinkClick(url: String?, view: View) {
        recordClickEvent("WEBLINK")
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(url)
        try { startActivity(intent) } catch (ignored: Exception) { }
    }

    // 通知後端更新
    private fun recordClickEvent(event: String) {
        // Posts ActivityHistoryData with the activity id and the event name. No loading indicator
        // is shown first, and the caller's action does not depend on the result.
        val pref = getPref("authorization", "")
        //post request activity history params
        val sendData = ActivityHistoryData(activityId, event)

        val activityHistoryData = Gson().toJson(sendData)

        ApiRequests.postActivityData(
            pref, activityHistoryData,
            object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    hideLoading()

                    showMessage(getString(R.string.network_error))
                    logMessage("(updateClickEvent)fail :" + e.message)
                }

                override fun onResponse(call: Call, response: Response) {
                    hideLoading()
                    // Only codes "0000" and "0500" are logged; any other code is not acted on. A
                    // network failure does show the network error message.
                    if (response.isSuccessful) {
                        val responseBody = response.body?.string()
                        logMessage("(updateClickEvent)success response: $responseBody")

                        val result = Gson().fromJson<ActivityUseResult>(
                            responseBody,
                            object : TypeToken<ActivityUseResult>() {}.type
                        )

                        val ecCode = result.code
                        @SuppressLint("ConstantLocale")
                        val fakeLanguageCode = CommonUtil.languageCode
                        var msg = when (fakeLanguageCode) {
                            "CN" -> result.msg
                            else -> if (result.msgEn.isNullOrEmpty()) {
                                result.msg
                            } else {
                                result.msgEn
                            }
                        }

                        when (ecCode) {
                            "0000" -> logMessage("(updateClickEvent)success : $event")
                            "0500" -> logMessage("(updateClickEvent) ${result.msg}")
                        }
                    } else {
                        showMessage(getString(R.string.response_error))
                        logMessage("(updateClickEvent)response: ${response.body?.string()}")
                    }
                }
            })
    }

    /**
     * The SHARE event is recorded even when url is null, in which case nothing is shared.
     */
    fun onShareClick(url: String?, view: View) {
        recordClickEvent("SHARE")
        url?.let { shareText(it) }
    }

    fun onBoughtClick(list: List<String>, view: View) {
        val button = findViewById<Button>(R.id.btn_art_bought)
        showHistoryBalloon(this, list, button)
    }

    /**
     * Unlike onWebLinkClick, this records no click event. A null or empty url does nothing.
     */
    fun onUrlOpenClick(url: String?, view: View) {
        if (!TextUtils.isEmpty(url)) {
            //開啟外部網頁
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(url)
            try { startActivity(intent) } catch (ignored: Exception) { }
        }

    }

    @SuppressLint("InflateParams")
    fun showCheckoutDialog() {
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_report_1, null)
        val builder = AlertDialog.Builder(this).setView(dialogView)
        builder.setCancelable(false)

        //需要顯示透明背景才不會跟本來的UI背景色一樣
        builder.show().apply {
            this?.window?.apply {
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }
        }.also { dialog ->
            dialogView.findViewById<TextView>(R.id.close).setOnClickListener {
                dialog.dismiss()
            }
            //更新TextView
            dialogView.findViewById<TextView>(R.id.text_checkout_content).text =
                CommonUtil.toSpanned(getString(R.string.art_favorite_checkout_confirm_message))
            // Send passes this dialog on so that the confirm step can dismiss it before showing
            // its own.
            dialogView.findViewById<Button>(R.id.btn_send).setOnClickListener {
                showConfirmDialog(dialog)
            }
        }
    }

    /**
     * Second step of checkout: confirm starts the use request, and cancel only closes it without
     * reopening the first dialog.
     */
    fun showConfirmDialog(checkoutDialog: AlertDialog) {
        checkoutDialog.dismiss()

        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_report_2, null)
        val builder = AlertDialog.Builder(this).setView(dialogView)
        builder.setCancelable(false)

        //需要顯示透明背景才不會跟本來的UI背景色一樣
        builder.show().apply {
            this?.window?.apply {
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }
        }.also { confirmDialog ->
            dialogView.findViewById<TextView>(R.id.btn_confirm).setOnClickListener {
                confirmUseActivity(confirmDialog)
            }
            dialogView.findViewById<TextView>(R.id.btn_cancel).setOnClickListener {
                confirmDialog.dismiss()
            }
        }
    }

    /**
     * The confirm dialog is dismissed before the loading indicator appears, so the two are never
     * on screen together.
     */
    private fun confirmUseActivity(confirmDialog: AlertDialog) {
        confirmDialog.dismiss()

        //送出確認結帳
        val pref = getPref("authorization", "")
        // The request body carries only the activity id, taken from the intent.
        val activityUseData = Gson().toJson(ActivityUseData(activityId))

        showLoading(this, getString(R.string.loading))

        ApiRequests.postActivityData(pref, activityUseData, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                hideLoading()

                showMessage(getString(R.string.network_error))
                logMessage("(requestUseActivity)fail :" + e.message)
            }

            override fun onResponse(call: Call, response: Response) {
                hideLoading()
                if (response.isSuccessful) {
                    val responseBody = response.body?.string()
                    logMessage("(requestUseActivity)success response: $responseBody")

                    val result = Gson().fromJson<ActivityUseResult>(
                        responseBody,
                        object : TypeToken<ActivityUseResult>() {}.type
                    )

                    val ecCode = result.code
                    @SuppressLint("ConstantLocale")
                    val fakeLanguageCode = CommonUtil.languageCode
                    // "CN" always uses msg. Any other code uses msgEn unless it is null or empty.
                    // Example: languageCode "EN" with msgEn "" shows msg.
                    var msg = when (fakeLanguageCode) {
                        "CN" -> result.msg
                        else -> if (result.msgEn.isNullOrEmpty()) {
                            result.msg
                        } else {
                            result.msgEn
                        }
                    }

                    // "0000" sets isUsed and reruns updateCheckoutState on the UI thread. Since
                    // the checkout area was reachable only while isFavorite and isLoaded were
                    // true, it now shows the used text and loses its click handler. "4004" and
                    // "0004" log the user out; "9999" shows the generic error; every other code
                    // shows the server message.
                    when (ecCode) {
                        "0000" -> runOnUiThread {
                            showMessage(msg)
                            isUsed = true
                            updateCheckoutState()
                        }
                        "4004", "0004" -> logout(true)
                        "0500" -> showMessage(msg)
                        "9999" -> showMessage(getString(R.string.response_error))
                        else -> showMessage(msg)
                    }
                } else {
                    showMessage(getString(R.string.response_error))
                    logMessage("(requestUseActivity)response: ${response.body?.string()}")
                }
            }
        })
    }

    /**
     * Copies ecPcode as plain text with the label "label" and confirms with a short Snackbar on
     * the content root.
     */
    fun onCopyPcodeClick(result: ArtEventDetailResult.Result, view: View) {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("label", result.ecPcode)
        clipboard.setPrimaryClip(clip)

        Snackbar.make(findViewById(android.R.id.content), getString(R.string.message_coupon_no), Snackbar.LENGTH_SHORT).show()
    }

    /**
     * The tap handler used by check-in when it has no history.
     */
    fun onCouponButtonClick(view: View) {
        this.startActivity(Intent(this, CouponSelectActivity::class.java))
    }

    /**
     * Takes the activity explicitly and only writes the message to its log. The one-argument
     * showMessage calls elsewhere in this class resolve to a different method.
     */
    companion object {
        /** callback 記錄 API 回應用 */
        fun showMessage(activity: ArtExpoDetailStoreActivity, message: String) {
            activity.logMessage(message)
        }
    }
}
