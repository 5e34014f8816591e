/*
 * Lists the user's art-event discounts in a RecyclerView under three tabs: all, used and expired.
 * A tab click stores tabIndex, sets eventType to "10", restyles the tabs and the empty-state text,
 * then calls loadDiscounts. loadDiscounts clears the three per-tab lists and posts an authorized
 * request whose FavoriteEventCallback2 gets this activity. When that callback finishes, the list
 * for the current tabIndex goes to showDiscounts. showDiscounts copies the chosen list into
 * discountList and either shows the empty area or attaches a new adapter.
 */
package com.dalverix.prec.ui.activity.consumer

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.ArtEventAdapter4
import app.adapter.ArtEventFavoriteListData
import app.api.ApiRequests
import app.consumer.coupon.ArtDiscountCallback
import app.consumer.coupon.FavoriteEventCallback2
import com.dalverix.prec.R
import com.dalverix.prec.network.dataModule.FavoriteEventData
import com.dalverix.prec.ui.BaseActivity
import com.google.gson.Gson

class ArtDiscountActivity : BaseActivity() {

    /**
     * 0 is all, 1 is used, 2 is expired; in the completion lambda any value other than 0 or 1
     * falls through to the expired list.
     */
    var tabIndex = 0
    /**
     * This is the list handed to the adapter; showDiscounts replaces its contents in place instead
     * of assigning a new list.
     */
    val discountList: MutableList<ArtEventFavoriteListData> = mutableListOf()
    var allDiscounts: MutableList<ArtEventFavoriteListData> = mutableListOf()
    var usedDiscounts: MutableList<ArtEventFavoriteListData> = mutableListOf()
    var expiredDiscounts: MutableList<ArtEventFavoriteListData> = mutableListOf()
    /**
     * This is the type sent in the request; when it is empty, loadDiscounts shows the empty state
     * without a network call.
     */
    var eventType = ""

    /**
     * The views are looked up on each access, so they are valid only after setContentView.
     */
    private val image_foot_coupon get() = findViewById<ImageView>(R.id.image_foot_coupon)
    private val header_back get() = findViewById<ImageView>(R.id.header_back)
    private val header_menu get() = findViewById<ImageView>(R.id.header_menu)
    private val event_all get() = findViewById<LinearLayout>(R.id.event_all)
    private val event_used get() = findViewById<LinearLayout>(R.id.event_used)
    private val event_expired get() = findViewById<LinearLayout>(R.id.event_expired)
    private val text_all get() = findViewById<TextView>(R.id.text_all)
    private val text_used get() = findViewById<TextView>(R.id.text_used)
    private val text_expired get() = findViewById<TextView>(R.id.text_expired)
    private val text_art_discount_empty get() = findViewById<TextView>(R.id.text_art_discount_empty)
    private val btn_art_discount get() = findViewById<Button>(R.id.btn_art_discount)
    private val foot_favorite get() = findViewById<Button>(R.id.foot_favorite)
    private val foot_QRCode get() = findViewById<Button>(R.id.foot_QRCode)
    private val foot_art_event get() = findViewById<Button>(R.id.foot_art_event)
    private val foot_map get() = findViewById<Button>(R.id.foot_map)
    private val foot_account_info get() = findViewById<Button>(R.id.foot_account_info)
    private val art_discount_empty_area get() = findViewById<ConstraintLayout>(R.id.art_discount_empty_area)
    private val recycler_art_discount get() = findViewById<RecyclerView>(R.id.recycler_art_discount)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(2131427364)

        setThemeImage(getDrawable(2131165380), getDrawable(2131165381), image_foot_coupon)

        header_back.setOnClickListener{ openFavorites() }
        header_menu.setOnClickListener{ showMenuDialog() }
        event_all.setOnClickListener {
            tabIndex = 0
            eventType = "10"
            selectTab(event_all, text_all)
            deselectTab(event_used, text_used)
            deselectTab(event_expired, text_expired)
            text_art_discount_empty.text = getString(2131689572)
            loadDiscounts()
        }
        event_used.setOnClickListener {
            tabIndex = 1
            eventType = "10"
            selectTab(event_used, text_used)
            deselectTab(event_all, text_all)
            deselectTab(event_expired, text_expired)
            text_art_discount_empty.text = getString(2131689573)
            loadDiscounts()
        }
        event_expired.setOnClickListener {
            tabIndex = 2
            eventType = "10"
            selectTab(event_expired, text_expired)
            deselectTab(event_all, text_all)
            deselectTab(event_used, text_used)
            text_art_discount_empty.text = getString(2131689576)
            loadDiscounts()
        }
        // The event type "10" is saved to prefs before openArtEvent runs.
        btn_art_discount.setOnClickListener { savePrefString("currentEventType",
            "10"); openArtEvent() }
        foot_favorite.setOnClickListener { openFavorites() }
        foot_QRCode.setOnClickListener { openCouponOrItem() }
        foot_art_event.setOnClickListener { openArtEvent() }
        foot_map.setOnClickListener { openArtEventMap() }
        foot_account_info.setOnClickListener { openPassportOrAccount() }

        // A missing "type" extra defaults to "10". That value triggers a simulated tap on the All
        // tab, so styling, empty text and loading all run as if the user had tapped it. Any other
        // value loads at once with tabIndex 0 and the tabs left unstyled.
        eventType = intent.getStringExtra("type") ?: "10"
        if (eventType == "10") {
            event_all?.performClick()
        } else {
            loadDiscounts()
        }
    }

    /**
     * Back opens the favorites screen instead of running the default finish.
     */
    override fun onBackPressed() {
        openFavorites()
    }

    override fun onPause() {
        super.onPause()
        overridePendingTransition(R.anim.activity_do_not_move_animation, R.anim.activity_do_not_move_animation)
    }




    /**
     * The lists are cleared before the request, so a tab shows empty until the callback's data
     * arrives, and also if none arrives.
     */
    fun loadDiscounts() {
        allDiscounts.clear()
        usedDiscounts.clear()
        expiredDiscounts.clear()
        if (eventType.isEmpty()) {
            showDiscounts(allDiscounts)
            return
        }
        // json.type holds the type this request was sent with. The lambda compares it to the
        // current eventType and ignores a result if the type has changed in the meantime.
        val json = FavoriteEventData(eventType)
        val jsonData = Gson().toJson(json)
        val authorization = getPref("authorization", "")
        showLoading(this, getString(R.string.loading))
        ApiRequests.shared.postAuthorizedBodyM(
            authorization, jsonData = jsonData,
            callback = FavoriteEventCallback2(this, {
            // Show the list that belongs to the selected tab once the request is done
            if (eventType == json.type) {
                // tabIndex is read when the callback runs, not when the request started, so the
                // tab selected at that moment decides which list is shown.
                if (tabIndex == 0) {
                    showDiscounts(allDiscounts)
                } else if (tabIndex == 1) {
                    showDiscounts(usedDiscounts)
                } else {
                    showDiscounts(expiredDiscounts)
                }
            }
        })
        )
    }

    /**
     * An unselected tab loses its background and its label is dimmed to half opacity.
     */
    fun deselectTab(tab: LinearLayout, text: TextView) {
        tab.background = null
        text.alpha = 0.5f
        text.setTextColor(ContextCompat.getColor(this@ArtDiscountActivity, 2131034141))
    }

    /**
     * The selected tab gets a background drawable, and its label is restored to full opacity with
     * a different color.
     */
    fun selectTab(tab: LinearLayout, text: TextView) {
        tab.background = ContextCompat.getDrawable(this@ArtDiscountActivity, 2131165305)
        text.alpha = 1f
        text.setTextColor(ContextCompat.getColor(this@ArtDiscountActivity, 2131034707))
    }

    /**
     * The list is copied into discountList, so the adapter only ever holds discountList and not
     * one of the per-tab lists that loadDiscounts clears.
     */
    fun showDiscounts(list: List<ArtEventFavoriteListData>) {

        discountList.clear()
        list.forEach { discountList.add(it) }
        logMessage("changeDiscountList: $discountList")
        if (discountList.isEmpty()) {
            art_discount_empty_area.visibility = View.VISIBLE
            // Setting the adapter to null removes rows left over from an earlier non-empty result.
            recycler_art_discount.adapter = null
        } else {
            art_discount_empty_area.visibility = View.GONE
            // A grid with a span of 1 and vertical orientation gives a single-column list. A new
            // layout manager and adapter are built on every non-empty call, and up to 50
            // off-screen item views are kept cached.
            val layoutManger = GridLayoutManager(this, 1)
            layoutManger.orientation = LinearLayoutManager.VERTICAL
            recycler_art_discount.layoutManager = layoutManger
            val adapter = ArtEventAdapter4(this,true, discountList, ArtDiscountCallback(this))
            recycler_art_discount.adapter = adapter
            recycler_art_discount.setItemViewCacheSize(50)
        }
    }



    companion object {
        /** callback 記錄 API 回應用 */
        fun logMessage(activity: ArtDiscountActivity, message: String) {
            activity.logMessage(message)
        }
    }
}
