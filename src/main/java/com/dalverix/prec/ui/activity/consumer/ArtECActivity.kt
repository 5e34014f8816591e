/*
 * Shows the user's favorite discounts in a one-column RecyclerView, switching between all, used
 * and expired lists by tab. Each tab click sets filterType and eventType, restyles the three tabs,
 * sets the empty-state text and calls reloadDiscounts. reloadDiscounts clears the three lists,
 * shows a loading dialog and posts an authorized request with a FavoriteEventCallback3 wrapping a
 * local lambda. When that lambda runs, it picks the list matching filterType and passes it to
 * showDiscounts, which refills discountList and either attaches a new adapter or shows the empty
 * area. Header and footer buttons only forward to navigation calls such as openFavorites and
 * openArtEvent.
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
import app.consumer.coupon.ArtECItemCallback
import app.consumer.coupon.FavoriteEventCallback3
import com.google.gson.Gson
import com.dalverix.prec.R
import com.dalverix.prec.network.dataModule.FavoriteEventData
import com.dalverix.prec.ui.BaseActivity

/**
 * Lists the user's favorite discounts, filtered by the all / used / expired tabs.
 */
class ArtECActivity : BaseActivity() {

    //篩選的分頁: 0 全部, 1 已使用, 2 已過期
    internal var filterType = 0

    internal val discountList = mutableListOf<ArtEventFavoriteListData>()//discounts currently shown

    /**
     * Cleared at the start of every reloadDiscounts, together with usedDiscounts and
     * expiredDiscounts; the reload lambda reads these three lists only when it runs, not when the
     * request is sent.
     */
    var allDiscounts = mutableListOf<ArtEventFavoriteListData>()//all discounts
    internal var usedDiscounts = mutableListOf<ArtEventFavoriteListData>()//used discounts
    var expiredDiscounts = mutableListOf<ArtEventFavoriteListData>()//expired discounts


    /**
     * Request type, taken from the intent extra type with 30 as the default and reset to 30 by
     * every tab click; an empty value makes reloadDiscounts show an empty list and send no
     * request.
     */
    var eventType:String  = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(2131427366)

        val logoLight = getDrawable(2131165380)
        val logoDark = getDrawable(2131165381)
        setThemeImage(logoLight, logoDark, findViewById(R.id.image_foot_coupon))

        // set on click listener to header_back
        findViewById<ImageView>(R.id.header_back).setOnClickListener { onBackButtonClick(it) }

        // set on click listener to header_menu
        findViewById<ImageView>(R.id.header_menu).setOnClickListener { onMenuClick(it) }

        // set on click listener to event_all
        findViewById<LinearLayout>(R.id.event_all).setOnClickListener { onAllTabClick(it) }
        // set on click listener to event_used
        findViewById<LinearLayout>(R.id.event_used).setOnClickListener { onUsedTabClick(it) }
        // set on click listener to event_expired
        findViewById<LinearLayout>(R.id.event_expired).setOnClickListener { onExpiredTabClick(it) }
        // set on click listener to btn_art_discount
        findViewById<Button>(R.id.btn_art_discount).setOnClickListener { onDiscountButtonClick(it) }
        // set on click listener to foot_favorite
        findViewById<Button>(R.id.foot_favorite).setOnClickListener { onFavoriteClick(it) }
        // set on click listener to foot_QRCode
        findViewById<Button>(R.id.foot_QRCode).setOnClickListener { onQrCodeClick(it) }
        // set on click listener to foot_art_event
        findViewById<Button>(R.id.foot_art_event).setOnClickListener { onArtEventClick(it) }
        // set on click listener to foot_map
        findViewById<Button>(R.id.foot_map).setOnClickListener { onMapClick(it) }
        // set on click listener to foot_account_info
        findViewById<Button>(R.id.foot_account_info).setOnClickListener { onAccountInfoClick(it) }

        // get event type from intent
        eventType = intent.getStringExtra("type")?:"30"
        // load 所有優惠活動
        if (eventType == "30") {
            // performClick runs onAllTabClick, so the All tab is styled as selected and the reload
            // happens there; for any other type the tabs stay unstyled and filterType keeps its
            // default 0.
            findViewById<LinearLayout>(R.id.event_all)?.performClick()
        } else {
            reloadDiscounts()
        }
    }

    override fun onPause() {
        super.onPause()
        // Passes the same animation resource for both enter and exit each time the activity
        // pauses.
        overridePendingTransition(R.anim.activity_do_not_move_animation, R.anim.activity_do_not_move_animation)
    }

    override fun onBackPressed() {
        // super is not called, so Back skips the default finish and goes to openFavorites instead.
        openFavorites()
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onBackButtonClick(view: View) {

        openFavorites()
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onMenuClick(view: View) {

        showMenuDialog()
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onAllTabClick(view: View) {
        // Each tab handler keeps this order: set filterType and eventType, restyle the tabs, set
        // the empty-state text, then reload, because the reload lambda reads both fields when it
        // fires.
        filterType = 0
        eventType = "30"

        activateTab(findViewById(R.id.event_all), findViewById(R.id.text_all))
        deactivateTab(findViewById(R.id.event_used), findViewById(R.id.text_used))
        deactivateTab(findViewById(R.id.event_expired), findViewById(R.id.text_expired))

        findViewById<TextView>(R.id.text_art_discount_empty).setText(getString(2131689572))

        reloadDiscounts()
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onUsedTabClick(view: View) {

        filterType = 1
        eventType = "30"

        activateTab(findViewById(R.id.event_used), findViewById(R.id.text_used))
        deactivateTab(findViewById(R.id.event_all), findViewById(R.id.text_all))
        deactivateTab(findViewById(R.id.event_expired), findViewById(R.id.text_expired))

        findViewById<TextView>(R.id.text_art_discount_empty).setText(getString(2131689573))

        reloadDiscounts()
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onExpiredTabClick(view: View) {
        filterType = 2
        eventType = "30"

        activateTab(findViewById(R.id.event_expired), findViewById(R.id.text_expired))
        deactivateTab(findViewById(R.id.event_all), findViewById(R.id.text_all))
        deactivateTab(findViewById(R.id.event_used), findViewById(R.id.text_used))

        findViewById<TextView>(R.id.text_art_discount_empty).setText(getString(2131689576))

        reloadDiscounts()
    }

    fun deactivateTab(tab: LinearLayout, text: TextView) {
        // Inactive look is no background and text at half opacity; activateTab restores full
        // opacity and a background, and each tab handler activates one tab and deactivates the
        // other two.
        tab.background = null
        text.alpha = 0.5F
        text.setTextColor(ContextCompat.getColor(this, 2131034141))
    }

    fun activateTab(tab: LinearLayout, text: TextView) {
        tab.background = ContextCompat.getDrawable(this, 2131165305)
        text.alpha = 1.0F
        text.setTextColor(ContextCompat.getColor(this, 2131034707))
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onDiscountButtonClick(view: View) {

        // Stores 30 under the preference key currentEventType before opening the event screen.
        savePrefString("currentEventType", "30")
        openArtEvent()
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onFavoriteClick(view: View) {

        openFavorites()
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onQrCodeClick(view: View) {

        openCouponOrItem()
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onArtEventClick(view: View) {

        openArtEvent()
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onMapClick(view: View) {

        openArtEventMap()
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onAccountInfoClick(view: View) {

        openPassportOrAccount()
    }

    fun reloadDiscounts() {

        // All three lists are emptied before anything else, so the early return below for an empty
        // eventType shows an empty list.
        allDiscounts.clear()
        usedDiscounts.clear()
        expiredDiscounts.clear()

        if (eventType.isEmpty()) {
            showDiscounts(allDiscounts)
            return
        }

        // shows the list of the selected tab once the request has filled the lists
        val type = eventType
        // type is captured when the request is sent, and the lambda does nothing if eventType
        // differs when it runs, while filterType is read only at run time. Example: tap All, then
        // Used before the reply arrives; both set eventType to 30, so the check passes and the
        // reply from the All request shows usedDiscounts.
        val callback = {
            if (eventType == type) {
                // 0 shows allDiscounts, 1 shows usedDiscounts, and any other value falls through
                // to expiredDiscounts.
                if (filterType == 0) {
                    showDiscounts(allDiscounts)
                } else if (filterType == 1) {
                    showDiscounts(usedDiscounts)
                } else {
                    showDiscounts(expiredDiscounts)
                }
            }
        }

        // The stored authorization preference is sent as the token, with a JSON body that Gson
        // builds from FavoriteEventData.
        val token = getPref("authorization", "")
        val param = FavoriteEventData(eventType.toString())
        val rawParam = Gson().toJson(param)

        // The loading dialog is shown just before the request is posted.
        showLoading(this, getString(R.string.loading))
        ApiRequests.shared.postAuthorizedBodyM(token, rawParam, FavoriteEventCallback3(this, callback))
    }

    fun showDiscounts(discounts: List<ArtEventFavoriteListData>) {

        // discountList stays the same list object; it is cleared and refilled, and that object is
        // what ArtEventAdapter4 receives below.
        discountList.clear()
        for (discount in discounts) {
            discountList.add(discount)
        }
        logMessage("changeDiscountList: $discountList")

        if (discountList.isEmpty()) {
            findViewById<ConstraintLayout>(R.id.art_discount_empty_area).visibility = View.VISIBLE
            // With no entries the empty area is shown and the adapter is removed, so no rows from
            // an earlier list stay on screen.
            findViewById<RecyclerView>(R.id.recycler_art_discount).adapter = null
        } else {
            findViewById<ConstraintLayout>(R.id.art_discount_empty_area).visibility = View.GONE

            // A GridLayoutManager with span count 1 and vertical orientation lays the items out as
            // a single column.
            val layoutManager = GridLayoutManager(this, 1)
            layoutManager.orientation = LinearLayoutManager.VERTICAL
            findViewById<RecyclerView>(R.id.recycler_art_discount).layoutManager = layoutManager


            val callback = ArtECItemCallback(this)
            // A new ArtECItemCallback and adapter are built on every non-empty call.
            val adapter = ArtEventAdapter4(this, true, discountList, callback)
            findViewById<RecyclerView>(R.id.recycler_art_discount).adapter = adapter
            // Lets the RecyclerView keep up to 50 off-screen item views before they go to the
            // recycled pool.
            findViewById<RecyclerView>(R.id.recycler_art_discount).setItemViewCacheSize(50)
        }
    }

    fun logActivityMessage(message: String) {
        // Public method that forwards the message to logMessage.
        logMessage(message)
    }
}
