/*
 * Collection screen for the type taken from the type extra. Choosing a tab restyles the three
 * tabs, records selectedTab and always reloads from the server. A load clears the all, used and
 * expired lists, then posts the type with the stored authorization through FavoriteEventCallback
 * and ArtExpoSelectAction. showDiscountList copies a list into discountList and shows either the
 * empty area or a new ArtEventAdapter4. Back and the footer buttons use BaseActivity navigation,
 * and back returns to the favourites screen.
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
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.ArtEventAdapter4
import app.adapter.ArtEventFavoriteListData
import app.api.ApiRequests
import app.consumer.coupon.ArtExpoItemListener2
import app.consumer.coupon.ArtExpoSelectAction
import app.consumer.coupon.FavoriteEventCallback
import com.google.gson.Gson
import com.dalverix.prec.R
import com.dalverix.prec.network.dataModule.FavoriteEventData
import com.dalverix.prec.ui.BaseActivity

/**
 * My collection of one type ("00" favourite activities, "10" art discounts), with the all / used / expired tabs.
 */
class ArtExpoActivity : BaseActivity() {

    companion object {
        fun logMessage(activity: ArtExpoActivity, message: String) {
            activity.logMessage(message)
        }
    }

    /**
     * Sent unchanged in FavoriteEventData on every load; it is empty when the extra is missing.
     */
    var currentType = ""
    var pageTitle = ""
    // 0 all, 1 used, 2 expired
    var selectedTab = 0
    /**
     * The adapter's backing list; showDiscountList replaces its contents but keeps the same
     * instance.
     */
    val discountList: MutableList<ArtEventFavoriteListData> = mutableListOf()
    /**
     * These three are cleared before each request, so entries from an earlier response are not
     * mixed with the new one.
     */
    val allDiscountList: MutableList<ArtEventFavoriteListData> = mutableListOf()
    val usedDiscountList: MutableList<ArtEventFavoriteListData> = mutableListOf()
    val expiredDiscountList: MutableList<ArtEventFavoriteListData> = mutableListOf()

    /**
     * Pairs of tab container and label; the list index is the tab number kept in selectedTab, so
     * index 2 is the expired tab.
     */
    private val tabs = listOf(R.id.event_all to R.id.text_all, R.id.event_used to R.id.text_used, R.id.event_expired to R.id.text_expired)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_art_expo)

        setThemeImage(getDrawable(R.drawable.foot_coupon1), getDrawable(R.drawable.foot_coupon2), findViewById(R.id.image_foot_coupon))

        currentType = intent.getStringExtra("type") ?: ""
        pageTitle = intent.getStringExtra("title") ?: ""
        findViewById<TextView>(R.id.art_discount_title).text = pageTitle

        findViewById<ImageView>(R.id.header_back).setOnClickListener { openFavorites() }
        findViewById<ImageView>(R.id.header_menu).setOnClickListener { showMenuDialog() }
        // Each container selects its own index, so tapping the tab that is already selected also
        // reloads.
        tabs.forEachIndexed { index, tab ->
            findViewById<LinearLayout>(tab.first).setOnClickListener { selectTab(index) }
        }
        findViewById<Button>(R.id.foot_favorite).setOnClickListener { openFavorites() }
        findViewById<Button>(R.id.foot_QRCode).setOnClickListener { openCouponOrItem() }
        findViewById<Button>(R.id.foot_art_event).setOnClickListener { openArtEvent() }
        findViewById<Button>(R.id.foot_map).setOnClickListener { openArtEventMap() }
        findViewById<Button>(R.id.foot_account_info).setOnClickListener { openPassportOrAccount() }

        // Selecting tab 0 both styles the tabs and starts the first load.
        selectTab(0)
    }

    /**
     * Back goes to the favourites screen through openFavorites instead of finishing.
     */
    override fun onBackPressed() {
        openFavorites()
    }

    private fun selectTab(index: Int) {
        // Set before loadFavorites, so it already holds the new tab when the request is sent.
        selectedTab = index
        tabs.forEachIndexed { i, tab ->
            val text = findViewById<TextView>(tab.second)
            // The selected tab gets the highlight background and opaque white text. The others get
            // no background, 0.5 alpha and the inactive colour.
            findViewById<LinearLayout>(tab.first).background = if (i == index) ContextCompat.getDrawable(this, R.drawable.tab_selected_bg) else null
            text.alpha = if (i == index) 1f else 0.5f
            text.setTextColor(ContextCompat.getColor(this, if (i == index) R.color.white else R.color.tab_inactive_text))
        }
        loadFavorites()
    }

    // FavoriteEventCallback fills the three lists, then ArtExpoSelectAction shows the selected tab's one
    private fun loadFavorites() {
        allDiscountList.clear()
        usedDiscountList.clear()
        expiredDiscountList.clear()
        val json = Gson().toJson(FavoriteEventData(currentType))
        showLoading(this, getString(R.string.loading))
        // The authorization preference falls back to an empty string when none is stored.
        ApiRequests.shared.postAuthorizedBodyM(getPref("authorization", ""), json, FavoriteEventCallback(this, ArtExpoSelectAction(this)))
    }

    fun showDiscountList(list: List<ArtEventFavoriteListData>) {
        // The incoming items are copied into discountList rather than the list being kept by
        // reference.
        discountList.clear()
        discountList.addAll(list)
        logMessage("showDiscountList: $discountList")
        val recycler = findViewById<RecyclerView>(R.id.recycler_art_discount)
        // An empty list shows the placeholder and detaches the adapter. Otherwise the placeholder
        // is hidden, and a new layout manager and adapter are attached on every call.
        if (discountList.isEmpty()) {
            findViewById<ConstraintLayout>(R.id.art_discount_empty_area).visibility = View.VISIBLE
            recycler.adapter = null
        } else {
            findViewById<ConstraintLayout>(R.id.art_discount_empty_area).visibility = View.GONE
            recycler.layoutManager = LinearLayoutManager(this)
            recycler.adapter = ArtEventAdapter4(this, true, discountList, ArtExpoItemListener2(this))
        }
    }
}
