/*
 * Shows one store's discount or check-in events, reached from a scanned store code, and wires up
 * the footer and tab navigation around that list. onCreate reads the store payload from the
 * intent. On the TWQR path it keeps the payload raw; otherwise it parses it into StoreQRCodeInfo
 * and rejects it if invalid. It then binds clicks and calls loadArtEvents. loadArtEvents builds a
 * request from the shared fields isTwqr, twqrData, storeId, storeQrCodeInfo and actionType, and
 * renders the returned list in a local function. Each tab handler sets actionType before
 * reloading, because the request reads it.
 */
package com.dalverix.prec.ui.activity.consumer

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dalverix.prec.R
import com.dalverix.prec.network.dataModule.StoreQRCodeInfo
import com.dalverix.prec.ui.BaseActivity
import app.adapter.ArtEventAdapter2
import app.adapter.ArtEventFavoriteListData
import app.api.ApiRequests
import app.config.model.CouponEventType
import app.consumer.coupon.ArtStoreDiscountCallback
import app.consumer.coupon.ArtStoreItemClickListener
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.json.JSONObject

class ArtStoreDiscountActivity : BaseActivity() {
    /**
     * Filled only on the non-TWQR path after parsing succeeds, so it stays null whenever isTwqr is
     * true.
     */
    var storeQrCodeInfo: StoreQRCodeInfo? = null
    var isTwqr: Boolean = false
    /**
     * Backing list handed to the adapter. It is cleared and refilled on every load, so it only
     * ever holds the latest response.
     */
    val artEvents: MutableList<ArtEventFavoriteListData> = mutableListOf()
    lateinit var artEventAdapter: ArtEventAdapter2
    /**
     * A single manager reused across reloads; its orientation is set again each time the list is
     * shown.
     */
    val layoutManager = LinearLayoutManager(this)
    /**
     * Decimal string form of the parsed storeId, sent only when isTwqr is false.
     */
    var storeId = ""
    /**
     * Switched by the two tabs; its toString() value is sent as "buttonid" and also picks the
     * empty-list text.
     */
    var actionType: CouponEventType = CouponEventType.COUPON // coupon or checkIn
    var storeInfo: String = ""
    /**
     * The raw storeInfo extra, copied unchanged when the intent marks it as TWQR.
     */
    var twqrData: String = ""

    /**
     * Sends one request for the current mode and tab, and renders the list the server returns.
     * Calling it again replaces what is on screen.
     */
    fun loadArtEvents() {
        // Passed below to ArtStoreDiscountCallback as a function reference. This is the only place
        // the response list is written into artEvents and the views.
        fun showAndLoadArtEventFavoriteList(response: List<ArtEventFavoriteListData>) {
            artEvents.clear()
            for (item in response) {
                artEvents.add(item)
            }
            logMessage("artEventList size: ${artEvents.size}")
            // An empty response shows the no-data text and skips building an adapter, so any list
            // already attached stays on the RecyclerView.
            if (artEvents.isEmpty()) {
                findViewById<TextView>(R.id.event_no_data).visibility = View.VISIBLE
                // Enum constants are singletons, so the identity check picks the text for the
                // coupon tab versus the check-in tab.
                if (actionType === CouponEventType.COUPON) {
                    findViewById<TextView>(R.id.event_no_data).text = getString(2131689557)
                } else {
                    findViewById<TextView>(R.id.event_no_data).text = getString(2131689555)
                }
            } else {
                findViewById<TextView>(R.id.event_no_data).visibility = View.GONE

                findViewById<RecyclerView>(R.id.recycler_art_event).layoutManager = layoutManager.apply {
                    orientation = RecyclerView.VERTICAL
                }
                logMessage("actionType: $actionType")
                // A new adapter is built on every non-empty load rather than updating the old one,
                // so the list is always rebound from artEvents.
                artEventAdapter = ArtEventAdapter2(this@ArtStoreDiscountActivity,
                        artEvents,
                        listener =
                            ArtStoreItemClickListener(this@ArtStoreDiscountActivity)
                )
                findViewById<RecyclerView>(R.id.recycler_art_event).adapter = artEventAdapter
                findViewById<RecyclerView>(R.id.recycler_art_event).setItemViewCacheSize(50)
            }
        }

        logMessage("requestStoreDiscountEvent")
        val loadingMessage = getString(R.string.loading)
        showLoading(this, loadingMessage)
        val authorization = getPref("authorization", "")
        val jsonData = JSONObject()
        // The body always carries "type" and "buttonid". It then adds either "twqr" or "storeId",
        // never both, depending on isTwqr.
        jsonData.put("type", "all")
        jsonData.put("buttonid", actionType.toString())
        if (isTwqr) {
            jsonData.put("twqr", twqrData)
        } else {
            jsonData.put("storeId", storeId)
        }
        // "serialNo" is sent whenever a timestamp exists, while "currentTime" is added only if
        // that timestamp is non-empty. For example, a timeStamp of "" yields serialNo "" and no
        // currentTime.
        if (storeQrCodeInfo != null && storeQrCodeInfo!!.timeStamp != null) {
            jsonData.put("serialNo", storeQrCodeInfo!!.timeStamp)

            if (storeQrCodeInfo!!.timeStamp!! != "") {
                jsonData.put("currentTime", System.currentTimeMillis().toString())
            }
        }
        logMessage("requestStoreDiscountEvent jsonData: $jsonData")

        val callback = ArtStoreDiscountCallback(
            this@ArtStoreDiscountActivity,
            ::showAndLoadArtEventFavoriteList
        )
        // isTwqr is passed through so the request helper can choose its route by that flag. The
        // same authorization pref is used for both routes.
        ApiRequests.shared.postAuthorizedByFlag(isTwqr, authorization, jsonData.toString(), callback)
    }

    /**
     * Must run before any tab or footer tap can reach the handlers. onCreate calls it only after
     * the payload has been accepted.
     */
    fun bindClickListeners() {
        findViewById<ImageView>(R.id.header_back).setOnClickListener { onBackClick(it) }
        findViewById<ImageView>(R.id.header_menu).setOnClickListener { onMenuClick(it) }
        findViewById<Button>(R.id.foot_QRCode).setOnClickListener { onQrCodeClick(it) }
        findViewById<Button>(R.id.foot_favorite).setOnClickListener { onFavoriteClick(it) }
        findViewById<Button>(R.id.foot_art_event).setOnClickListener { onArtEventClick(it) }
        findViewById<Button>(R.id.foot_map).setOnClickListener { onMapClick(it) }
        findViewById<Button>(R.id.foot_account_info).setOnClickListener { onAccountInfoClick(it) }

        findViewById<LinearLayout>(R.id.event_discount).setOnClickListener { onDiscountTabClick(it) }
        findViewById<LinearLayout>(R.id.event_checkIn).setOnClickListener { onCheckInClick(it) }
        findViewById<Button>(R.id.btn_use_eFun).setOnClickListener { onUseCouponClick(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(2131427375)

        // Footer coupon tab icons
        val foot_image = ContextCompat.getDrawable(this, 2131165384)
        val foot_logo = ContextCompat.getDrawable(this, 2131165385)
        setThemeImage(foot_image, foot_logo, findViewById<ImageView>(R.id.image_foot_coupon))
        savePrefString("currentEventType", "30")

        // If "storeInfo" is missing or empty, none of the branches below run, so no click is bound
        // and no request is sent.
        storeInfo = intent.getStringExtra("storeInfo") ?: ""
        isTwqr = intent.getBooleanExtra("isTWQR", false)
        if (storeInfo.isNotEmpty()) {
            if (isTwqr) {
                twqrData = storeInfo
                bindClickListeners()
                loadArtEvents()
            } else {
                try {
                    // A parse failure or a payload failing the check below both land in the catch
                    // block. That block logs the payload and closes the activity once the dialog
                    // is dismissed.
                    storeQrCodeInfo = Gson().fromJson(storeInfo, object : TypeToken<StoreQRCodeInfo>() {}.type)
                    // A payload counts as invalid when Gson returns null, the store name is empty,
                    // or storeId is 0.
                    if (storeQrCodeInfo == null || storeQrCodeInfo!!.storeName.isEmpty() || storeQrCodeInfo!!.storeId == 0) {
                        throw Exception("不合法的QR Code: $storeQrCodeInfo" )
                    }
                    storeId = storeQrCodeInfo!!.storeId.toString()
                    findViewById<TextView>(R.id.store_name).text = storeQrCodeInfo!!.storeName
                    bindClickListeners()
                    loadArtEvents()
                } catch (e: Exception) {
                    logMessage("Exception e: $e")
                    logException(e, "掃描不合法QR Code: $storeInfo")

                    val errorMessage = getString(R.string.qrCode_error)
                    showMessageDialog(errorMessage) { dialog, _ ->
                        dialog.dismiss()
                        finish()
                    }
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // The same animation is given for both enter and exit, applied as this activity pauses.
        overridePendingTransition(R.anim.activity_do_not_move_animation, R.anim.activity_do_not_move_animation)
    }

    /**
     * Clears the tab background, hides its indicator image and dims its label to half opacity.
     */
    fun styleTabInactive(eventLayer: LinearLayout,
                         textItem: TextView,
                         textImage: ImageView) {
        eventLayer.background = null
        textImage.visibility = View.GONE
        textItem.alpha = 0.5f
        textItem.setTextColor(ContextCompat.getColor(this, 2131034141))
    }

    /**
     * Inverse of styleTabInactive: it restores the background, indicator and full opacity.
     */
    fun styleTabActive(eventLayer: LinearLayout,
                       textItem: TextView,
                       textImage: ImageView) {
        eventLayer.background = ContextCompat.getDrawable(this, 2131165355)
        textImage.visibility = View.VISIBLE
        textItem.alpha = 1f
        textItem.setTextColor(ContextCompat.getColor(this, 2131034707))
    }

    /**
     * These extensions live in the companion, but the activity can call them unqualified because
     * companion members are in scope inside the class.
     */
    companion object {
        fun logMessage(activity: ArtStoreDiscountActivity, message: String) {
            activity.logMessage(message)
        }
        /**
         * Marks the discount tab active and the check-in tab inactive, then reloads with the
         * coupon event type.
         */
        fun ArtStoreDiscountActivity.onDiscountTabClick(v: View) {
            actionType = CouponEventType.COUPON
            val discountTab = findViewById<LinearLayout>(R.id.event_discount)
            val discountTabText = findViewById<TextView>(R.id.text_discount)
            val discountTabImage = findViewById<ImageView>(R.id.event_discount_image)
            styleTabActive(discountTab, discountTabText, discountTabImage)

            val checkInTab = findViewById<LinearLayout>(R.id.event_checkIn)
            val checkInTabText = findViewById<TextView>(R.id.text_checkin)
            val checkInTabImage = findViewById<ImageView>(R.id.event_checkIn_image)
            styleTabInactive(checkInTab, checkInTabText, checkInTabImage)

            loadArtEvents()
        }

        /**
         * Mirror of onDiscountTabClick for check-in. Setting actionType first matters because
         * loadArtEvents reads it when building the request.
         */
        fun ArtStoreDiscountActivity.onCheckInClick(v: View) {
            actionType = CouponEventType.CHECK_IN
            val discountTab = findViewById<LinearLayout>(R.id.event_discount)
            val discountTabText = findViewById<TextView>(R.id.text_discount)
            val discountTabImage = findViewById<ImageView>(R.id.event_discount_image)
            styleTabInactive(discountTab, discountTabText, discountTabImage)

            val checkInTab = findViewById<LinearLayout>(R.id.event_checkIn)
            val checkInTabText = findViewById<TextView>(R.id.text_checkin)
            val checkInTabImage = findViewById<ImageView>(R.id.event_checkIn_image)
            styleTabActive(checkInTab, checkInTabText, checkInTabImage)

            loadArtEvents()
        }

        fun ArtStoreDiscountActivity.onUseCouponClick(v: View) {
            val intent = Intent(this@onUseCouponClick, UseCouponActivity::class.java)
            // Forwards the raw storeInfo string, so UseCouponActivity receives the same payload
            // this screen was opened with.
            intent.putExtra("storeInfo", storeInfo)
            startActivityAnimated(intent)
        }

        fun ArtStoreDiscountActivity.onBackClick(v: View) {
            finish()
        }

        fun ArtStoreDiscountActivity.onMenuClick(v: View) {
            showMenuDialog()
        }

        fun ArtStoreDiscountActivity.onQrCodeClick(v: View) {
            val intent = Intent(this@onQrCodeClick, CouponSelectActivity::class.java)
            // With CLEAR_TOP, if that activity is already in the task, the activities above it are
            // removed instead of stacking a new copy. The map and favorite handlers use the same
            // flag.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
        }

        fun ArtStoreDiscountActivity.onFavoriteClick(v: View) {
            val intent = Intent(this@onFavoriteClick, FavoriteActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
        }

        fun ArtStoreDiscountActivity.onArtEventClick(v: View) {
            openArtEvent()
        }

        fun ArtStoreDiscountActivity.onMapClick(v: View) {
            val intent = Intent(this@onMapClick, ArtEventMapActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
        }

        fun ArtStoreDiscountActivity.onAccountInfoClick(v: View) {
            openPassportOrAccount()
        }
    }
}
