/*
 * Shows the detail page of one art event. onCreate reads the event id and footer choice from the
 * intent, wires the header, footer and favor buttons, then posts a detail request with the stored
 * authorization through ArtFavoriteDetailCallback. bindDetail takes a parsed detail result: it
 * reveals the action buttons the result lists, loads the cover image and fills a RecyclerView of
 * title and body rows. isFavored is shared state. bindDetail sets it from the result, and the
 * favor button reads it to choose between reopening the favored dialog and calling addFavorite,
 * which sets it on success.
 */
package com.dalverix.prec.ui.activity.consumer

import android.content.Intent
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ScrollView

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
import app.consumer.coupon.ArtFavoriteDetailCallback

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.google.gson.Gson

class ArtFavoriteDetailActivity : BaseActivity() {

    /**
     * Holds its initial value unless the intent carries an "id" extra. It is sent in the detail
     * request, passed to addFavorite and written into log messages.
     */
    internal var eventId = ""
    /**
     * Set from the result's favorite flag in bindDetail, and set to true after addFavorite reports
     * success. The favor button checks it so that a favored event gets no second add request.
     */
    private var isFavored = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_art_favorite_detail)

        // The "footer" extra picks which inactive/active drawable pair setThemeImage applies to
        // image_foot_coupon. A missing extra defaults to 3, the favor pair. Any value other than
        // 1, 3 or 4 leaves the image as the layout defines it.
        when(intent.getIntExtra("footer",3)) {
            1 -> {
                val inactive = getDrawable(R.drawable.qr_inactive)
                val active = getDrawable(R.drawable.qr_active)
                val imageView = findViewById<ImageView>(R.id.image_foot_coupon)
                setThemeImage(inactive, active, imageView )
            }
            3 -> {
                val inactive = getDrawable(R.drawable.favor_inactive)
                val active = getDrawable(R.drawable.favor_active)
                val imageView = findViewById<ImageView>(R.id.image_foot_coupon)
                setThemeImage(inactive, active, imageView )
            }
            4 -> {
                val inactive = getDrawable(R.drawable.account_inactive)
                val active = getDrawable(R.drawable.account_active)
                val imageView = findViewById<ImageView>(R.id.image_foot_coupon)
                setThemeImage(inactive, active, imageView )
            }
        }

        // 取回外來資訊
        intent.getStringExtra("id")?.let { eventId = it }

        val imageView = findViewById<ImageView>(R.id.image_favorite)
        // Clips the picture to the view's outline, which by default follows the view's background
        // shape.
        imageView.clipToOutline = true

        val authorization = getPref("authorization", "")
        // The type code "00" matches the one passed to addFavorite below. Both calls use eventId,
        // so the intent must be read before this line.
        val eventDetailData = ArtEventDetailData("00", eventId)
        val eventDetailRequest = Gson().toJson(eventDetailData)

        // 取得詳細內容
        showLoading(this, getString(R.string.loading))
        // The call returns before the answer arrives. The answer is handled by
        // ArtFavoriteDetailCallback, which is given this activity.
        ApiRequests.shared.postAuthorizedBodyP(authorization, eventDetailRequest, ArtFavoriteDetailCallback(this))

        // 回上一頁
        findViewById<ImageView>(R.id.header_back).setOnClickListener { finish() }

        // 功能選單
        findViewById<ImageView>(R.id.header_menu).setOnClickListener { showMenuDialog() }

        // 藝文收藏
        findViewById<Button>(R.id.btn_art_favorite_favor).setOnClickListener {
            // When already favored, only the dialog is shown again and no add request is sent.
            if (isFavored) showFavored()
            else {
                // The "isReload" flag is written before the add call, so it stays set even when
                // adding fails.
                savePrefString("isReload", "Y")
                addFavorite("00", eventId) {
                    // isFavored and the button change only when the callback reports true. On
                    // false, nothing is shown.
                    if (it) {
                        isFavored = true
                        showFavored()
                    }
                }
            }
        }

        findViewById<Button>(R.id.foot_favorite).setOnClickListener { openFavorites() }

        findViewById<Button>(R.id.foot_QRCode).setOnClickListener { openCouponOrItem() }

        findViewById<Button>(R.id.foot_art_event).setOnClickListener { openArtEvent() }

        findViewById<Button>(R.id.foot_map).setOnClickListener { openArtEventMap() }

        findViewById<Button>(R.id.foot_account_info).setOnClickListener { openPassportOrAccount() }
    }

    override fun onPause() {
        super.onPause()
        // Called in onPause so the transition that is pending as this screen leaves uses alpha_off
        // for both its enter and exit animations.
        overridePendingTransition(R.anim.alpha_off, R.anim.alpha_off)
    }

    /**
     * Opens the favored dialog, whose action dismisses it, and switches the favor button to its
     * active background and text. It runs both on a repeat tap and right after a successful add.
     */
    fun showFavored() {
        showCustomDialog(this, R.layout.dialog_art_favored, null, getString(R.string.art_favorite_detail_favored)) { dismissDialogHelper() }
        findViewById<Button>(R.id.btn_art_favorite_favor).background = getDrawable(R.drawable.favor_active_button)
        findViewById<Button>(R.id.btn_art_favorite_favor).text = getString(2131689590)
    }

    /**
     * Fills the page from one detail result. Each entry in result.buttons is compared by buttonId
     * with the CouponEventType values and can reveal at most one matching button. After that, the
     * cover image, list divider and list adapter are set up, and the page scrolls back to the top.
     */
    internal fun bindDetail(detail: ArtEventDetailResult) {

        val detailTop = detail.result

        // A null buttons list skips every action button, leaving them as the layout defines them.
        // Entries with a null buttonId, or an id that matches no type, are ignored.
        detailTop.buttons?.let {buttonList ->
            logMessage("buttonList size: ${buttonList.size}")
            buttonList.forEach { button ->

                button.buttonId?.let { buttonId ->

                    if (buttonId == CouponEventType.CHECK_IN.toString()) {
                        // A null historyList keeps the check-in button as laid out. An empty list
                        // makes it open CouponSelectActivity. A non-empty list restyles it and
                        // shows the history in a balloon anchored to the button instead.
                        button.historyList?.let { history ->
                            findViewById<Button>(R.id.btn_art_checkin).visibility = View.VISIBLE
                            if (history.isNotEmpty()) {
                                findViewById<Button>(R.id.btn_art_checkin).background = ContextCompat.getDrawable(this, R.drawable.qr_fold_button)
                                findViewById<Button>(R.id.btn_art_checkin).text = getString(2131689709)
                                findViewById<Button>(R.id.btn_art_checkin).setOnClickListener {
                                    showHistoryBalloon(this, history, findViewById<Button>(R.id.btn_art_checkin))
                                }
                            } else {
                                findViewById<Button>(R.id.btn_art_checkin).setOnClickListener {
                                    // 前往報到
                                    startActivity(Intent(this, CouponSelectActivity::class.java))
                                }
                            }
                        }

                    } else if (buttonId == CouponEventType.COUPON.toString()) {
                        // Follows the same rule as check-in, applied to the scan button: null
                        // history leaves it as laid out, empty history opens CouponSelectActivity,
                        // and any history shows the balloon.
                        button.historyList?.let { history ->
                            findViewById<Button>(R.id.btn_art_scan).visibility = View.VISIBLE
                            if (history.isNotEmpty()) {
                                findViewById<Button>(R.id.btn_art_scan).background = ContextCompat.getDrawable(this, R.drawable.qr_fold_button)
                                findViewById<Button>(R.id.btn_art_scan).text = getString(2131689721)
                                findViewById<Button>(R.id.btn_art_scan).setOnClickListener { showHistoryBalloon(this, history, findViewById<Button>(R.id.btn_art_scan)) }
                            } else {
                                findViewById<Button>(R.id.btn_art_scan).setOnClickListener {
                                    // 前往掃描
                                    startActivity(Intent(this, CouponSelectActivity::class.java))
                                }
                            }
                        }

                    } else if (buttonId == CouponEventType.SHARE.toString()) {
                        // A null or empty url keeps the share button as laid out. Otherwise a tap
                        // shares the url as text.
                        button.url?.let {url ->
                            if (!TextUtils.isEmpty(url)) {
                                findViewById<Button>(R.id.btn_art_share).visibility = View.VISIBLE
                                findViewById<Button>(R.id.btn_art_share).setOnClickListener { shareText(url) }
                            }
                        }

                    } else if (buttonId == CouponEventType.WEBLINK.toString()) {
                        // Uses the same url rule as share. A tap sends an ACTION_VIEW intent for
                        // the url.
                        button.url?.let {url ->
                            if (!TextUtils.isEmpty(url)) {
                                findViewById<Button>(R.id.btn_art_web_link).visibility = View.VISIBLE
                                findViewById<Button>(R.id.btn_art_web_link).setOnClickListener {
                                    val intent = Intent(Intent.ACTION_VIEW)
                                    intent.data = Uri.parse(url)
                                    // Any exception from startActivity, for example when no app
                                    // can handle the url, is caught and dropped, so the tap does
                                    // nothing.
                                    try { startActivity(intent) } catch (ignored: Exception) { }
                                }
                            }
                        }

                    } else if (buttonId == CouponEventType.FAVORITE.toString()) {
                        // A missing favorite field counts as "N", and only the exact string "Y"
                        // marks the event as favored. For example, "y" leaves isFavored false and
                        // the button in its default look.
                        isFavored = (detailTop.favorite?: "N") == "Y"
                        findViewById<Button>(R.id.btn_art_favorite_favor).visibility = View.VISIBLE
                        if (isFavored) {
                            findViewById<Button>(R.id.btn_art_favorite_favor).background = getDrawable(R.drawable.favor_active_button)
                            findViewById<Button>(R.id.btn_art_favorite_favor).text = getString(2131689568)
                        }

                    } else if (buttonId == CouponEventType.T_COUPON.toString()) {
                        // The url is captured here but checked only on tap. With empty history and
                        // a null or empty url, the revealed button does nothing when tapped.
                        val url = button.url
                        button.historyList?.let { history ->
                            findViewById<Button>(R.id.btn_art_bought).visibility = View.VISIBLE
                            if (history.isNotEmpty()) {
                                findViewById<Button>(R.id.btn_art_bought).background = ContextCompat.getDrawable(this, R.drawable.qr_fold_button)
                                findViewById<Button>(R.id.btn_art_bought).text = getString(2131689708)
                                findViewById<Button>(R.id.btn_art_bought).setOnClickListener { showHistoryBalloon(this, history, findViewById<Button>(R.id.btn_art_bought)) }
                            } else {
                                findViewById<Button>(R.id.btn_art_bought).setOnClickListener {
                                    url?.let {
                                        if (!TextUtils.isEmpty(it)) {
                                            val intent = Intent(Intent.ACTION_VIEW)
                                            intent.data = Uri.parse(it)
                                            try { startActivity(intent) } catch (ignored: Exception) { }
                                        }
                                    }
                                }
                            }
                        }
                    }

                }

            }
        }

        if (detailTop.imageUrl.isNullOrEmpty()) {
            findViewById<ImageView>(R.id.image_favorite).visibility = View.GONE
        } else {
            findViewById<ImageView>(R.id.image_favorite).visibility = View.VISIBLE
            detailTop.imageUrl?.let { url ->
                if (!url.startsWith("https"))
                    findViewById<ImageView>(R.id.image_favorite).visibility = View.GONE
                else {
                    findViewById<ImageView>(R.id.image_favorite).visibility = View.VISIBLE
                    try {
                        // Requests a 1600 by 1200 target size, bypasses the memory cache and shows
                        // spec_126 until the load finishes. Errors thrown while building the
                        // request are only logged.
                        Glide.with(this)
                            .load(url)
                            .placeholder(R.drawable.spec_126)
                            .skipMemoryCache(true)
                            .override(1600, 1200)
                            .listener(object : RequestListener<Drawable> {
                                override fun onResourceReady(resource: Drawable?, model: Any?, target: com.bumptech.glide.request.target.Target<Drawable>?, dataSource: com.bumptech.glide.load.DataSource?, isFirstResource: Boolean): Boolean {
                                    logMessage("圖片載入成功")
                                    // Returning false lets Glide place the loaded image into the
                                    // target as usual.
                                    return false
                                }

                                override fun onLoadFailed(e: GlideException?, model: Any?, target: com.bumptech.glide.request.target.Target<Drawable>?, isFirstResource: Boolean): Boolean {
                                    findViewById<ImageView>(R.id.image_favorite).visibility = View.GONE
                                    logMessage("載入${detailTop.title}($eventId)圖片失敗(${detailTop.imageUrl}): $e")
                                    logException(e, "載入${detailTop.title}($eventId)圖片失敗(${detailTop.imageUrl})")
                                    // Returning false leaves Glide's normal failure handling in
                                    // place after the view has been hidden.
                                    return false                                }

                            })
                            .into(findViewById<ImageView>(R.id.image_favorite))
                    } catch (e: Exception) {
                        logException(e, "載入圖片失敗(${detailTop.imageUrl})")
                    }
                }
            }
        }

        // 顯示詳細資訊
        val layoutManager = object : LinearLayoutManager(this) {
            // The list does not scroll on its own. At the end of this method the page is moved
            // through scrollView instead.
            override fun canScrollVertically(): Boolean  = false
        }
        layoutManager.orientation = RecyclerView.VERTICAL
        findViewById<RecyclerView>(R.id.recycler_detail).layoutManager = layoutManager

        // 顯示區分資訊
        val divider = getDrawable(R.drawable.recyclerview_divider)!!
        // The divider's intrinsic height sets both the gap reserved below a row and the height of
        // the strip drawn into it.
        findViewById<RecyclerView>(R.id.recycler_detail).addItemDecoration(DividerItemDecoration(divider))

        try {
            // Null title or body lists become empty lists, so the adapter always receives two
            // non-null lists.
            val titleList = detailTop.title ?: emptyList()
            val contentList = detailTop.body ?: emptyList()
            val adapter = ArtEventDetailAdapter(this, titleList, contentList)
            findViewById<RecyclerView>(R.id.recycler_detail).adapter = adapter
        } catch (e: Exception) {
            logException(e, "查詢Detail($eventId)錯誤: $detailTop")
        }

        // Brings the page back to the top once the content is bound.
        findViewById<ScrollView>(R.id.scrollView).smoothScrollTo(0, 0)

    }

    /**
     * Draws the divider at full list width across the bottom of each row except the last, in the
     * gap that getItemOffsets reserves under those same rows.
     */
    inner class DividerItemDecoration(private val divider: Drawable) : RecyclerView.ItemDecoration() {
        private val bounds = Rect()

        override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            val width = parent.width

            // the last child gets no divider
            val childCount = parent.childCount - 1
            // With 3 attached children the count is 2, so dividers are drawn under children 0 and
            // 1. With a single child the count is 0 and nothing is drawn.
            if (childCount > 0) {
                for (i in 0 until childCount) {
                    val child = parent.getChildAt(i)
                    parent.getDecoratedBoundsWithMargins(child, bounds)

                    // Adding translationY keeps the divider moving with a row that is being
                    // animated. The divider fills the bottom intrinsicHeight pixels of the
                    // decorated bounds.
                    val bottom = bounds.bottom + Math.round(child.translationY)
                    val top = bottom - divider.intrinsicHeight
                    divider.setBounds(0, top, width, bottom)
                    divider.draw(canvas)
                }
            }
        }

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val position = parent.getChildAdapterPosition(view)
            // Requires parent.adapter to be set when offsets are measured. For example, with 4
            // items positions 0 to 2 get a bottom gap of the divider's height and position 3 gets
            // none.
            val lastViewPosition = parent.adapter!!.itemCount.minus(1)
            if (position < lastViewPosition)
                outRect.set(0, 0, 0, divider.intrinsicHeight)
        }
    }


    /**
     * Despite its name, showToast only writes the message to the log through the given activity.
     */
    companion object {
        /** callback 記錄 API 回應用 */
        fun showToast(activity: ArtFavoriteDetailActivity, message: String) {
            activity.logMessage(message)
        }
    }
}
