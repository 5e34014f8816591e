/*
 * Drives the events screen, which has three tabs: limited zone (event type "30", menu level "1"),
 * discount (event type "10", menu level "2") and a third tab (event type "00", no menu level).
 * Each tab click restyles the tab bar, clears the filters and calls loadEvents, which posts the
 * filters and pageNumber and rebuilds the banner and event lists on the UI thread. The activity
 * lists and the two query option lists of each activity are cached in preferences under keys made
 * from the menu level and activity type; the pickers read these caches, and onDestroy removes the
 * option caches. Fields such as currentEventType, menuLevel, selectedActivity, pageNumber and
 * needsRefresh are shared by the tabs, the pickers and the load callback, so a filter must be set
 * before loadEvents runs.
 */
package com.dalverix.prec.ui.activity.consumer

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.DatePicker
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.ArtBannerListData
import app.adapter.ArtEventAdapter3
import app.adapter.ArtEventListData
import app.api.ApiRequests
import app.config.AppConfig
import app.consumer.coupon.ArtEventCategoryListener
import app.consumer.coupon.ArtEventDefaultZoneListener
import app.consumer.coupon.ArtEventDiscountListener
import app.consumer.coupon.ArtEventLimitedZoneListener
import app.consumer.coupon.ArtEventScrollListener
import app.consumer.coupon.FavoriteIdSetType
import app.consumer.coupon.VoucherMapType
import app.config.model.CommonUtil
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dalverix.prec.R
import com.dalverix.prec.network.dataModule.ArtEventData
import com.dalverix.prec.network.dataModule.ArtEventResult
import com.dalverix.prec.network.dataModule.ExpoAreaResult
import com.dalverix.prec.network.dataModule.FavoriteEventUsedResult
import com.dalverix.prec.network.dataModule.StoreActiveEventResult
import com.dalverix.prec.ui.BaseActivity
import java.io.IOException
import java.util.Calendar
import java.util.Locale
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject

class ArtEventActivity : BaseActivity() {

    /**
     * Helpers for outside callers, such as the listeners built with this activity, that move each
     * UI update onto the UI thread with runOnUiThread.
     */
    companion object {
        fun selectActivityOnUi(activity: ArtEventActivity, activityResult: StoreActiveEventResult.Result) {
            activity.runOnUiThread { activity.selectActivity(activityResult) }
        }

        fun updateQuery1MenuOnUi(activity: ArtEventActivity, queryName1: String) {
            activity.runOnUiThread { activity.updateQuery1Menu(queryName1) }
        }

        fun updateQuery2MenuOnUi(activity: ArtEventActivity, queryName2: String) {
            activity.runOnUiThread { activity.updateQuery2Menu(queryName2) }
        }

        fun requestOptionOneOnUi(activity: ArtEventActivity, menuType: String, type: String) {
            activity.runOnUiThread { activity.requestQueryOptionOne(menuType, type) }
        }

        /**
         * Sets the field directly, without going through the UI thread; loadActivityEvents reads
         * it on the next load of the limited zone tab.
         */
        fun setPendingEventType(activity: ArtEventActivity, type: String) {
            activity.pendingEventType = type
        }
    }

    /**
     * Cleared by both load callbacks; while it is true, the tab clicks change the menu level but
     * skip the tab switch and reload.
     */
    var loadingInProgress = false
    /**
     * Page that the next loadEvents asks for. It goes up by one after each successful response, so
     * after page 1 loads it holds 2.
     */
    var pageNumber = 1
    /**
     * Replaced by the server's totalPage on each successful load, and used in setListOnUi to
     * decide whether more pages remain.
     */
    var totalPages = 4
    var pendingCount = 0

    /**
     * Also used as the middle part of the cached option list keys; it is set to an empty string on
     * the "00" tab.
     */
    var menuLevel = "1" // "1" => 有限展區, "2" => 優惠活動
    var selectedActivity: StoreActiveEventResult.Result? = null
    var hasActivities = false

    var favoriteUsedResult: FavoriteEventUsedResult.Result? = null  // 優惠利用的 uid array
    lateinit var artEventAdapter: ArtEventAdapter3
    /**
     * Tab currently shown: "30", "10" or "00". It is mirrored to the "currentEventType" preference
     * so that onResume can tell when the two differ.
     */
    var currentEventType = "30"
    val artEventList = mutableListOf<ArtEventListData>()
    /**
     * Category names mapped to the ids sent as iCultureId. Each tab click clears it, so the next
     * "00" type picker reads it again from preferences or the network.
     */
    var iCultureCategoryMap: Map<String, String> = emptyMap()
    /**
     * Time of the last type or date picker open; both pickers ignore a click that comes within
     * 1000 ms of it.
     */
    var lastClickTime: Long = 0L
    /**
     * When true, the next successful load builds a new adapter instead of updating the current
     * one; it is set with every reset to page 1.
     */
    var needsRefresh = true

    /**
     * Filters sent with every loadEvents request; an empty string means no filter. resetFilters
     * clears all five together with their labels.
     */
    var iCultureId = ""
    var dateFilter = ""
    var cityFilter = ""
    var expoAreaFilter = ""
    var categoryFilter = ""
    /**
     * Event type that loadActivityEvents uses instead of "30" when it is not empty.
     */
    internal var pendingEventType = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_art_event)

        // set foot image
        val coupon = getDrawable(R.drawable.foot_coupon1)
        val coupon2 = getDrawable(R.drawable.foot_coupon2)
        setThemeImage(coupon, coupon2, findViewById(R.id.image_foot_coupon))

        // set public header view
        findViewById<ImageView>(R.id.header_menu).setOnClickListener { onMenuClick(it) }
        findViewById<ImageView>(R.id.header_message).setOnClickListener { onMessageClick(it) }

        findViewById<TextView>(R.id.event_btn_exp).setOnClickListener { onExpTabClick(it) }
        findViewById<TextView>(R.id.event_btn_discount).setOnClickListener { onDiscountTabClick(it) }
        findViewById<TextView>(R.id.event_btn_iCulture).setOnClickListener { onICultureTabClick(it) }

        findViewById<ConstraintLayout>(R.id.eventType_area).setOnClickListener { onEventTypeClick(it) }
        findViewById<ConstraintLayout>(R.id.date_area).setOnClickListener { onDateClick(it) }
        findViewById<ConstraintLayout>(R.id.city_area).setOnClickListener { onCityClick(it) }
        findViewById<ConstraintLayout>(R.id.expo_area).setOnClickListener { onExpoAreaClick(it) }
        findViewById<ImageView>(R.id.search).setOnClickListener { onSearchClick(it) }

        findViewById<Button>(R.id.foot_QRCode).setOnClickListener { onQrCodeClick(it) }
        findViewById<Button>(R.id.foot_favorite).setOnClickListener { onFavoriteClick(it) }
        findViewById<Button>(R.id.foot_map).setOnClickListener { onMapClick(it) }
        findViewById<Button>(R.id.foot_account_info).setOnClickListener { onAccountInfoClick(it) }

        findViewById<ConstraintLayout>(R.id.activity_area).setOnClickListener { onActivityAreaClick(it) }

        // init slide layout
        initBanner()

        // The stored id is parsed with toInt, so a value that is not a number fails here; "0" is
        // used when none is stored.
        val userId = getPref("userId", "0").toInt()

        // "loginRecord" holds a JSON set of every user id that has opened this screen. An empty or
        // missing value gives null, which is replaced with an empty set.
        var accountList = Gson().fromJson<MutableSet<Int>>(getPref("loginRecord", ""), FavoriteIdSetType()
            .type)
        if (accountList == null) {
            accountList = mutableSetOf()
        }

        // checkUser is true only when this user id is not yet in the record, that is, on this
        // user's first visit.
        val checkUser: Boolean = if (accountList.contains(userId)) {
            //有登入過
            false
        } else {
            //第一次登入
            true
        }

        // The id is added before saving, so from the next visit on, checkUser is false for this
        // user.
        accountList.add(userId)
        savePrefString("loginRecord",Gson().toJson(accountList))

        // On later visits the unread message count is worked out again from the stored total and
        // this user's set of read message ids.
        if (!checkUser) {
            val pageSize = getPref("messageNextTotalCount", "-1").toInt()
            // This inner userId is the stored string, default "000", because the message map is
            // keyed by strings, not by the Int used above.
            val userId = getPref("userId", "000")

            // A total of -1 means no total was stored, and the count is left as it is.
            if (pageSize != -1) {
                var readSet: MutableSet<Int>? = mutableSetOf()
                val jsonData = getPref("messageAccount", "")

                if (jsonData.isNotEmpty()) {
                    val userSet: MutableMap<String, MutableSet<Int>> =
                        Gson().fromJson<MutableMap<String, MutableSet<Int>>>(jsonData,
                            VoucherMapType()
                                .type)

                    val messageMap = userSet.toMap()

                    readSet = messageMap[userId]
                    if (readSet != null) {
                        // Unread count is the total minus the number of read ids; for example, a
                        // total of 12 with 5 read ids stores 7. A user with no entry in the map
                        // keeps the old count.
                        savePrefString("messageCount", (pageSize - readSet.size).toString())
                        savePrefString("messageId", Gson().toJson(readSet))

                    }
                }
            }
        }

        // init first tab data
        savePrefString("currentEventType", "30")
        // Loads start from page 1 with a new adapter.
        pageNumber = 1
        needsRefresh = true

        // With the debug flag on, both the limited zone and the discount tab are offered;
        // otherwise only the discount tab remains.
        val isDebug = CommonUtil.debugEnabled
        logMessage("showLimitedTab : $isDebug")

        showLoading(this, getString(R.string.loading))
        // The tab setup waits for the server config, because a forced update must stop the screen
        // before any events load.
        requestConfig(1) { serverConfigResult ->
            val isForceUpdate = serverConfigResult?.result?.forceUpdate == "Y"
            logMessage("強制更新: $isForceUpdate")
            // When forceUpdate is "Y", the only way forward is the dialog, which opens the store
            // page and closes this screen.
            if (isForceUpdate) {
                hideLoading()
                val message = getString(R.string.force_update, getString(R.string.app_name))

                // The dialog passes its MaterialDialog and DialogAction to openMarketPage.
                showMessageDialog(message) { dialog, which -> openMarketPage(dialog, which) }
            } else {

                // Both start tabs use menu level filters, so the city row is hidden and the expo
                // area row is shown.
                findViewById<ConstraintLayout>(R.id.city_area).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.expo_area).visibility = View.VISIBLE

                // init observer
                if (isDebug) {
                    // Activity lists for menu "1" and menu "2" are requested, each handled by its
                    // own listener.
                    requestStoreActiveEvent("1", ArtEventLimitedZoneListener(this))
                    requestStoreActiveEvent("2", ArtEventDiscountListener(this))
                } else {
                    // Without the debug flag, the screen starts on the discount tab: the event
                    // type, the preference and the menu level are set together, so that onResume
                    // and the cache keys agree.
                    currentEventType = "10"
                    savePrefString("currentEventType", "10")
                    menuLevel = "2"

                    // Hides the limited zone tab button and marks the discount tab as selected.
                    findViewById<LinearLayout>(R.id.event_btn_exp_area).visibility = View.GONE
                    findViewById<ImageView>(R.id.event_discount_image).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.event_discount_view)
                        .background = ContextCompat.getDrawable(this, R.drawable.bg_event_type)
                    findViewById<TextView>(R.id.event_btn_discount)
                        .setTextColor(ContextCompat.getColor(this, R.color.white))

                    requestStoreActiveEvent("2", ArtEventDefaultZoneListener(this))
                }

                // Categories are requested in both cases, after the tab choice above.
                requestCategories(ArtEventCategoryListener(this))
            }
        }

        // load favorite used uid array
        loadArtEventDetail()
    }

    /**
     * Removes the cached query option lists of every stored activity, for both menu levels, so
     * that they are requested again the next time an activity is picked.
     */
    override fun onDestroy() {
        super.onDestroy()
        val expList = getStoredActivityList("artEventLimitedZone")
        logMessage("Clear activityExpoList size: ${expList.size}")
        for (item in expList) {
            removePref("artEventExpoQuery1__1_${item.type}")
            removePref("artEventExpoQuery2__1_${item.type}")
        }

        val discList = getStoredActivityList("artEventDiscount")
        logMessage("Clear activityDiscountList size: ${discList.size}")
        for (item in discList) {
            removePref("artEventExpoQuery1__2_${item.type}")
            removePref("artEventExpoQuery2__2_${item.type}")
        }
    }

    /**
     * Back goes to openHomeForRole instead of closing the screen the default way.
     */
    override fun onBackPressed() {
        openHomeForRole()
    }

    /**
     * Turns off the transition animation whenever this screen is left.
     */
    override fun onPause() {
        super.onPause()
        overridePendingTransition(R.anim.no_animation, R.anim.no_animation)
    }

    /**
     * Refreshes the message badge and reloads the list when the stored tab and the shown tab
     * differ, or when a reload was asked for.
     */
    override fun onResume() {
        super.onResume()

        val messageAmount = findViewById<TextView>(R.id.message_amount)
        updateMessageBadge(messageAmount)

        // detect go back
        val savedEventType = getPref("currentEventType", "30")
        // This case reloads without resetting pageNumber, so the request uses whatever page comes
        // next.
        if (currentEventType != savedEventType) {
            reloadCurrentTab()
        } else if (getPref("isReload", "N") == "Y" || AppConfig.privacyAccepted) {
            pageNumber = 1
            reloadCurrentTab()
            savePrefString("isReload", "N")
            AppConfig.privacyAccepted = false
        }
    }


    /**
     * Reads the JSON list of activities cached under the given key; a missing or empty value gives
     * an empty list, not null.
     */
    fun getStoredActivityList(key: String): List<StoreActiveEventResult.Result> {
        val json = getPref(key, "")
        // The stored value is parsed only when it is not empty.
        if (!TextUtils.isEmpty(json)) {
            return Gson().fromJson(
                json,
                StoreEventListType().type
            )
        }
        return ArrayList()
    }

    /**
     * Cached option one list of the given activity type for the current menu level. The "[]"
     * default gives an empty list that callers can still add to.
     */
    fun getStoredOptionOneList(type: String): ArrayList<String> {
        val json = getPref("artEventExpoQuery1__${menuLevel}_$type", "[]")
        return Gson().fromJson(json, ArtEventNameListType().type)
    }

    /**
     * Same as the option one list, but for the option two list of the same activity type and menu
     * level.
     */
    fun getStoredOptionTwoList(type: String): ArrayList<String> {
        val json = getPref("artEventExpoQuery2__${menuLevel}_$type", "[]")
        return Gson().fromJson(json, ArtEventTagListType().type)
    }


    /**
     * Applies a choice from showStringDialog; which field it fills depends on the tab that opened
     * the picker.
     */
    private fun onCategoryPicked(categoryList: List<String>, dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        val category = categoryList[which]
        findViewById<TextView>(R.id.text_eventType).text = category
        // On both menu level tabs the choice fills the same filter as the picker's list: option
        // two (shown on the "30" tab) goes to categoryFilter and option one (shown on the "10"
        // tab) goes to expoAreaFilter.
        when (currentEventType) {
            "30" -> {
                // The "all" entry added at index 0 clears the filter instead of sending its label.
                categoryFilter = if (category == getString(R.string.all)) "" else category
                logMessage("EVENT_EXP: 活動類別 1:  $categoryFilter")
            }
            "10" -> {
                expoAreaFilter = if (category == getString(R.string.all)) "" else category
                logMessage("EVENT_DISCOUNT: 活動類別 1:  $expoAreaFilter")
            }
            "00" -> {
                // On the "00" tab the chosen name is looked up in the category map; a name with no
                // id gives an empty iCultureId.
                iCultureId = iCultureCategoryMap[categoryList[which]] ?: ""
                logMessage("EVENT_IICULTURE: 活動類別 :  ${categoryList[which]}" + " " + " id: ${iCultureCategoryMap[categoryList[which]]}")
            }
        }
    }

    /**
     * On the "10" tab the city row shows option two values, so the choice goes into
     * categoryFilter; on the other tabs it is a real city.
     */
    private fun onCityPicked(cityList: Array<String>, dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        findViewById<TextView>(R.id.text_city).text = cityList[which]
        // Picking "all" on the "10" tab clears categoryFilter.
        if (currentEventType == "10") {
            categoryFilter = if (cityList[which] == getString(R.string.all)) "" else cityList[which]
        } else {
            // The "all" label is stored here as it is; loadEvents sends an empty city when
            // cityFilter equals that label.
            cityFilter = cityList[which]
        }
        logMessage("city: ${findViewById<TextView>(R.id.text_city).text}")
    }

    /**
     * Option one values go into expoAreaFilter, and the "all" entry at index 0 clears it.
     */
    private fun onExpoAreaPicked(expoAreaArray: Array<String>, dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        findViewById<TextView>(R.id.text_expo_area).text = expoAreaArray[which]
        expoAreaFilter = if (expoAreaArray[which] == getString(R.string.all)) "" else expoAreaArray[which]
    }

    /**
     * Limited Zone
     */
    private fun onActivityPicked(activityList: List<StoreActiveEventResult.Result>, dialog: DialogInterface, which: Int) {
        // selectActivity runs first because it resets every filter label; the two query menu calls
        // then replace the labels with the activity's query names.
        dialog.dismiss()
        val activityResult = activityList[which]
        selectActivity(activityResult)
        updateQuery1Menu(activityResult.queryName1)
        updateQuery2Menu(activityResult.queryName2)

        // update query option 1 menu
        val optionOneList = getStoredOptionOneList(activityResult.type)
        // The option lists are fetched only when the cache is empty. The fetch only writes
        // preferences, so the pickers see the new values when next opened.
        if (optionOneList.isEmpty()) {
            requestQueryOptionOne(menuLevel, activityResult.type)
        }

        // update query option 2 menu
        val optionTwoList = getStoredOptionTwoList(activityResult.type)
        if (optionTwoList.isEmpty()) {
            requestQueryOptionTwo(menuLevel, activityResult.type)
        }

        // load data
        loadEvents(activityResult.type, true)
    }

    /**
     * Puts the four filter labels back to their empty-state text and clears every filter field,
     * including iCultureId.
     */
    fun resetFilters() {
        findViewById<TextView>(R.id.text_eventType).text = getString(R.string.eventType_null)
        findViewById<TextView>(R.id.text_date).text = getString(R.string.date_null)
        findViewById<TextView>(R.id.text_city).text = getString(R.string.city_null)
        findViewById<TextView>(R.id.text_expo_area).text = getString(R.string.expo_area_null)

        iCultureId = ""
        dateFilter = ""
        cityFilter = ""
        expoAreaFilter = ""
        categoryFilter = ""
    }

    /**
     * Reloads the shown tab. When the selected activity has another type than the tab itself, that
     * activity's type is sent instead.
     */
    fun reloadCurrentTab() {
        when (currentEventType) {
            "30" -> {
                // With no activity selected, or with the "30" activity itself, loadActivityEvents
                // is used, so a pending event type is respected.
                if (selectedActivity != null) {
                    if (selectedActivity!!.type == "30") {
                        loadActivityEvents()
                    } else {
                        loadEvents(selectedActivity!!.type, true)
                    }
                } else {
                    loadActivityEvents()
                }
            }
            "10" -> {
                if (selectedActivity != null) {
                    if (selectedActivity!!.type == "10") {
                        loadDiscountEvents()
                    } else {
                        loadEvents(selectedActivity!!.type, true)
                    }
                } else {
                    loadDiscountEvents()
                }
            }
            else -> loadEvents("00", true)
        }
    }

    /**
     * Empties the event list and rebuilds the adapter with no footer; the load callbacks call it
     * when their error dialog is dismissed.
     */
    internal fun resetEventList() {
        runOnUiThread {
            artEventList.clear()
            hasMore = false
            setupRecyclerView()
        }
    }

    /**
     * Selects the first cached activity of the current menu level and shows its query names. With
     * no cached activities, the selection and labels stay as they are.
     */
    fun refreshQueryOptionMenu() {
        // update query menu

        val activityList = if (menuLevel == "1") {
            getStoredActivityList("artEventLimitedZone")
        } else {
            getStoredActivityList("artEventDiscount")
        }
        logMessage("updateQueryOptionMenu activityList: $activityList")
        // selectActivity also resets the page to 1 and clears the filters.
        if (activityList.isNotEmpty()) {
            selectActivity(activityList[0])
            updateQuery1Menu(activityList[0].queryName1)
            updateQuery2Menu(activityList[0].queryName2)
        }
    }

    /**
     * Shows an activity's first query name on the row that holds option one for the current menu
     * level: the expo area row for menu "1" and the type row for menu "2".
     */
    internal fun updateQuery1Menu(queryName1: String) {
        logMessage("updateQuery1Menu queryName1: $queryName1")
        // An empty menu level, as on the "00" tab, changes no label.
        if (menuLevel == "1") {
            findViewById<TextView>(R.id.text_expo_area).text = queryName1
        } else if (menuLevel == "2") {
            findViewById<TextView>(R.id.text_eventType).text = queryName1
        }
    }

    /**
     * Shows an activity's second query name on the row that holds option two: the type row for
     * menu "1" and the city row for menu "2".
     */
    internal fun updateQuery2Menu(queryName2: String) {
        logMessage("updateQuery2Menu queryName2: $queryName2")
        if (menuLevel == "1") {
            findViewById<TextView>(R.id.text_eventType).text = queryName2
        } else if (menuLevel == "2") {
            findViewById<TextView>(R.id.text_city).text = queryName2
        }
    }

    /**
     * Makes the given activity current and sets up a fresh first page. The filters are cleared
     * here, so callers set any labels after this call.
     */
    internal fun selectActivity(activityResult: StoreActiveEventResult.Result) {
        logMessage("activityResult: $activityResult")
        // Filters and labels must be cleared before the new selection, or values from the last
        // activity would be sent with the new one.
        resetFilters()
        selectedActivity = activityResult
        findViewById<TextView>(R.id.text_activityType).text = activityResult.name
        pageNumber = 1
        needsRefresh = true
    }

    /**
     *
     * EVENT_EXP
     */
    internal fun requestQueryOptionOne(menuType: String, type: String) {
        // Request body holds the menu level and the activity type, the same two values that name
        // the cache key.
        val jsonData = JSONObject().apply {
            put("menu", menuType)
            put("type", type)
        }

        logMessage("requestQueryOptionOne jsonData = $jsonData")

        // An empty token is sent when no authorization is stored.
        val token: String = getPref("authorization", "")
        ApiRequests.postQueryOptionOne(token, jsonData.toString(), object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                logMessage("(requestQueryOptionOne)fail :" + e.message)
            }

            // A failed request only logs; nothing is cached, so the next pick of this activity
            // tries again.
            override fun onResponse(call: Call, response: Response) {
                if (!response.isSuccessful) {
                    showMessage(getString(R.string.response_error))
                    logMessage("(requestQueryOptionOne)response: ${response.body?.string()}")
                } else {
                    val result = Gson().fromJson<ExpoAreaResult>(
                        response.body?.string(),
                        ExpoAreaResultType().type
                    )

                    // Only a "0000" code writes the result; any other code leaves the cache empty.
                    if (result.code == "0000") {
                        logMessage("requestQueryOptionOne: ${result.result}")
                        // This key is the one that getStoredOptionOneList and onExpoAreaClick
                        // read.
                        savePrefString("artEventExpoQuery1__${menuType}_$type", Gson().toJson(result.result))
                    }
                }
            }
        })
    }

    /**
     *
     * EVENT_EXP
     */
    fun requestQueryOptionTwo(menuType: String, type: String) {
        // Same request body as the option one request, sent to the option two endpoint.
        val jsonData = JSONObject().apply {
            put("menu", menuType)
            put("type", type)
        }

        logMessage("requestQueryOptionTwo jsonData = $jsonData")

        val token: String = getPref("authorization", "")
        ApiRequests.postQueryOptionTwo(token, jsonData.toString(), object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                logMessage("(requestQueryOptionTwo)fail :" + e.message)
            }

            override fun onResponse(call: Call, response: Response) {
                if (!response.isSuccessful) {
                    showMessage(getString(R.string.response_error))
                    logMessage("(requestQueryOptionTwo)response: ${response.body?.string()}")
                } else {
                    val result = Gson().fromJson<ExpoAreaResult>(
                        response.body?.string(),
                        ExpoAreaDetailType().type
                    )

                    if (result.code == "0000") {
                        logMessage("requestQueryOptionTwo: ${result.result}")

                        // The result is saved under two keys: this category key, and the option
                        // two key that the pickers read.
                        val menuDetailKey = "artEventExpoCategory_$menuType" + "_" + type
                        savePrefString(menuDetailKey, Gson().toJson(result.result))

                        // This key is read by getStoredOptionTwoList and by the city picker on the
                        // "10" tab.
                        savePrefString("artEventExpoQuery2__${menuType}_$type", Gson().toJson(result.result))
                    }
                }
            }
        })
    }

    /**
     * Picker
     */
    private fun onEventTypeClick(view: View) {
        // A click within 1000 ms of the last type or date picker open is ignored. For example,
        // clicks at 5000 and 5800 ms are 800 ms apart, so the second does nothing.
        if (System.currentTimeMillis() - lastClickTime <= 1000L) return
        // On the two menu level tabs the list comes from the selected activity's cache; with no
        // activity selected, no dialog is shown.
        when (currentEventType) {
            "30" -> {
                if (selectedActivity != null) {
                    val type = selectedActivity!!.type
                    // On the "30" tab the type row holds the option two list.
                    val categoryList = getStoredOptionTwoList(type)
                    // "all" goes in at index 0, so every item's index in the dialog is its index
                    // in this list.
                    categoryList.add(0, getString(R.string.all))
                    showStringDialog(categoryList)
                }
            }
            "10" -> {
                if (selectedActivity != null) {
                    val type = selectedActivity!!.type
                    val categoryList = getStoredOptionOneList(type)
                    categoryList.add(0, getString(R.string.all))

                    showStringDialog(categoryList)
                }
            }
            "00" -> {
                // The "00" list is looked up in memory first, then in the "artEventCategory"
                // preference, then on the network, and each level fills the ones before it.
                if (iCultureCategoryMap.isNotEmpty()) {
                    showStringDialog(iCultureCategoryMap.keys.toList())
                } else {
                    val jsonData = getPref("artEventCategory", "")
                    if (jsonData.isNotEmpty()) {
                        iCultureCategoryMap = Gson().fromJson(jsonData, object : TypeToken<Map<String, String>>() {}.type)
                        showStringDialog(iCultureCategoryMap.keys.toList())
                    } else {
                        // The network result is kept in memory and in the preference before the
                        // dialog opens.
                        requestCategories { categoryMap ->
                            iCultureCategoryMap = categoryMap
                            val categoryJson = Gson().toJson(categoryMap)
                            savePrefString("artEventCategory", categoryJson)
                            // The dialog is built on the UI thread because the callback can come
                            // from another thread.
                            runOnUiThread { showStringDialog(categoryMap.keys.toList()) }
                        }
                    }
                }
            }
        }
        // The timestamp is updated even when no dialog was shown.
        lastClickTime = System.currentTimeMillis()
    }

    /**
     * Lists the given names; the picked index goes to onCategoryPicked with the same list, so the
     * index and the name match.
     */
    internal fun showStringDialog(list: List<String>) {
        AlertDialog.Builder(this).setItems(list.toTypedArray()) { dialog: DialogInterface, which: Int ->
            onCategoryPicked(list, dialog, which)
        }.show()
    }

    private fun onDateClick(view: View) {
        // Shares the 1000 ms guard and timestamp with the type picker, so opening one blocks the
        // other for that time.
        if (System.currentTimeMillis() - lastClickTime <= 1000L) return
        val calendar = Calendar.getInstance()

        // The picker opens on today's date.
        DatePickerDialog(
            this,
            R.style.datepicker,
            DatePickerDialog.OnDateSetListener { datePicker, year, month, dayOfMonth ->
                onDateSet(
                    datePicker,
                    year,
                    month,
                    dayOfMonth
                )
            },
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH)
        ).show()
        lastClickTime = System.currentTimeMillis()
    }

    private fun onDateSet(view: DatePicker, year: Int, month: Int, dayOfMonth: Int) {
        // DatePicker months count from 0, hence month + 1; month 0 and day 5 are shown as "01" and
        // "05" in a year/month/day text.
        findViewById<TextView>(R.id.text_date).text =
            java.lang.String.format(Locale.getDefault(), "%d/%02d/%02d", year, month + 1, dayOfMonth)
        // The filter is the shown text itself, so the label and the sent value always match.
        dateFilter = findViewById<TextView>(R.id.text_date).text.toString()
    }

    private fun onCityClick(view: View) {
        // Default list: an "all" entry followed by fixed city names.
        var cityList = arrayOf(
            getString(R.string.all), "台北市", "新北市", "基隆市", "桃園市", "新竹縣", "新竹市", "苗栗縣",
            "台中市", "南投縣", "彰化縣", "雲林縣", "嘉義縣", "嘉義市", "台南市", "高雄市", "屏東縣",
            "宜蘭縣", "花蓮縣", "台東縣", "澎湖縣", "金門縣", "連江縣")

        // On the "10" tab the city row holds the selected activity's option two list instead of
        // the cities.
        if (currentEventType == "10") {
            // option two list of the selected activity
            val key = "artEventExpoQuery2__${menuLevel}_${selectedActivity?.type}"
            // With no activity selected, the key is built with the text "null" in place of the
            // type.
            val json = getPref(key, "[]")
            logMessage("city_area list: $json")
            val categoryList: ArrayList<String> = Gson().fromJson(json, object : TypeToken<ArrayList<String>>() {}.type)
            categoryList.add(0, getString(R.string.all))
            cityList = categoryList.toTypedArray()
        }
        // cityList is passed on as the same array shown in the dialog, so which indexes the right
        // entry.
        AlertDialog.Builder(this).setItems(cityList) { dialog: DialogInterface, which: Int ->
            onCityPicked(cityList, dialog, which)
        }.show()
    }

    /**
     * Opens the option one list of the selected activity, with "all" first; this picker has no
     * click guard.
     */
    private fun onExpoAreaClick(view: View) {
        // As in the city picker, a missing selection puts the text "null" in the key.
        val key = "artEventExpoQuery1__${menuLevel}_${selectedActivity?.type}"
        val json = getPref(key, "[]")
        val expoAreaList: ArrayList<String> = Gson().fromJson(json, object : TypeToken<ArrayList<String>>() {}.type)
        expoAreaList.add(0, getString(R.string.all))
        val expoAreaArray = expoAreaList.toTypedArray()
        AlertDialog.Builder(this).setItems(expoAreaArray) { dialog: DialogInterface, which: Int ->
            onExpoAreaPicked(expoAreaArray, dialog, which)
        }.show()
    }

    /**
     *
     * EVENT_EXP (有限展區)
     */
    private fun onExpTabClick(view: View) {
        // Clearing the map makes the next "00" type picker read categories again.
        iCultureCategoryMap = emptyMap()

        findViewById<ConstraintLayout>(R.id.city_area).visibility = View.GONE
        // The activity row is shown only when hasActivities is set.
        findViewById<ConstraintLayout>(R.id.activity_area).visibility =
            if (hasActivities) View.VISIBLE else View.GONE
        findViewById<ConstraintLayout>(R.id.expo_area).visibility = View.VISIBLE
        // The menu level changes even when the switch below is skipped, so the cache keys follow
        // the tab just clicked.
        menuLevel = "1"

        // The tab is restyled and reloaded only when no load is running and another tab was shown.
        if (!loadingInProgress && currentEventType != "30") {
            currentEventType = "30"
            savePrefString("currentEventType", "30")
            findViewById<LinearLayout>(R.id.even_exp_view).background = ContextCompat.getDrawable(this, R.drawable.bg_event_type)
            findViewById<TextView>(R.id.event_btn_exp).setTextColor(ContextCompat.getColor(this, R.color.white))
            findViewById<LinearLayout>(R.id.event_discount_view).background = null
            findViewById<TextView>(R.id.event_btn_discount).setTextColor(ContextCompat.getColor(this, R.color.color_228899))
            findViewById<LinearLayout>(R.id.event_iCulture_area).background = null
            findViewById<TextView>(R.id.event_btn_iCulture).setTextColor(ContextCompat.getColor(this, R.color.color_228899))
            findViewById<ImageView>(R.id.event_exp_image).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.event_discount_image).visibility = View.GONE
            findViewById<ImageView>(R.id.event_iCulture_image).visibility = View.GONE
            // Filters are cleared and page 1 is set before the load, so the request goes out with
            // no filter and its response builds a new adapter.
            resetFilters()
            pageNumber = 1
            needsRefresh = true
            loadActivityEvents()
        }

        // Runs even when the tab did not change, and re-selects the first activity of this menu
        // level, which clears the filters again.
        refreshQueryOptionMenu()
    }

    /**
     * Loads the limited zone tab using the pending event type when one was set, and "30"
     * otherwise.
     */
    fun loadActivityEvents() {
        if (pendingEventType == "") {
            loadEvents("30", true)
        } else {
            loadEvents(pendingEventType, true)
        }
    }

    /**
     *
     * EVENT_DISCOUNT (優惠活動)
     */
    private fun onDiscountTabClick(view: View) {
        // Same switch as onExpTabClick, with menu level "2", the city row shown and the expo area
        // row hidden.
        iCultureCategoryMap = emptyMap()

        // On this tab the city row holds option two values, as set up in onCityClick.
        findViewById<ConstraintLayout>(R.id.city_area).visibility = View.VISIBLE
        findViewById<ConstraintLayout>(R.id.activity_area).visibility =
            if (hasActivities) View.VISIBLE else View.GONE
        findViewById<ConstraintLayout>(R.id.expo_area).visibility = View.GONE
        menuLevel = "2"

        // Skipped while a load is running or when this tab is already shown.
        if (!loadingInProgress && currentEventType != "10") {
            currentEventType = "10"
            savePrefString("currentEventType", "10")

            findViewById<LinearLayout>(R.id.even_exp_view).background = null
            findViewById<TextView>(R.id.event_btn_exp).setTextColor(ContextCompat.getColor(this, R.color.color_228899))
            findViewById<LinearLayout>(R.id.event_discount_view).background =
                ContextCompat.getDrawable(this, R.drawable.bg_event_type)
            findViewById<TextView>(R.id.event_btn_discount).setTextColor(ContextCompat.getColor(this, R.color.white))
            findViewById<LinearLayout>(R.id.event_iCulture_area).background = null
            findViewById<TextView>(R.id.event_btn_iCulture).setTextColor(ContextCompat.getColor(this, R.color.color_228899))

            findViewById<ImageView>(R.id.event_exp_image).visibility = View.GONE
            findViewById<ImageView>(R.id.event_discount_image).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.event_iCulture_image).visibility = View.GONE

            resetFilters()

            pageNumber = 1
            needsRefresh = true
            loadDiscountEvents()
        }

        // Selects the first discount activity and shows its query names, even when the tab did not
        // change.
        refreshQueryOptionMenu()
    }

    /**
     * Loads the discount tab with event type "10".
     */
    fun loadDiscountEvents() {
        loadEvents("10", true)
    }

    /**
     *
     * EVENT_ICULTURE (文化部活動)
     */
    private fun onICultureTabClick(view: View) {
        // The label and row changes and the cleared selection happen before the early returns
        // below, so they apply even when no reload follows.
        iCultureCategoryMap = emptyMap()

        findViewById<ConstraintLayout>(R.id.city_area).visibility = View.VISIBLE
        findViewById<TextView>(R.id.text_eventType).text = getString(R.string.eventType_null)

        // 無活動
        findViewById<ConstraintLayout>(R.id.expo_area).visibility = View.GONE
        findViewById<ConstraintLayout>(R.id.activity_area).visibility = View.GONE
        // An empty menu level stops both query menu updates from changing any label.
        menuLevel = ""
        selectedActivity = null

        // While a load is running, the tab is not switched, though its rows were already changed
        // above.
        if (loadingInProgress) return
        if (currentEventType == "00") return
        // The tab change is saved so that onResume agrees with it.
        currentEventType = "00"
        savePrefString("currentEventType", "00")
        findViewById<LinearLayout>(R.id.even_exp_view).background = null
        findViewById<TextView>(R.id.event_btn_exp).setTextColor(ContextCompat.getColor(this, R.color.color_228899))
        findViewById<LinearLayout>(R.id.event_discount_view).background = null
        findViewById<TextView>(R.id.event_btn_discount).setTextColor(ContextCompat.getColor(this, R.color.color_228899))
        findViewById<LinearLayout>(R.id.event_iCulture_area).background =
            ContextCompat.getDrawable(this, R.drawable.bg_event_type)
        findViewById<TextView>(R.id.event_btn_iCulture).setTextColor(ContextCompat.getColor(this, R.color.white))
        findViewById<ImageView>(R.id.event_exp_image).visibility = View.GONE
        findViewById<ImageView>(R.id.event_discount_image).visibility = View.GONE
        findViewById<ImageView>(R.id.event_iCulture_image).visibility = View.VISIBLE
        resetFilters()
        pageNumber = 1
        needsRefresh = true

        loadICultureEvents()
    }

    /**
     * Loads the "00" tab.
     */
    fun loadICultureEvents() {
        loadEvents("00", true)
    }

    /****
     * 優惠呼叫
     */
    var hasMore = false
    /**
     * Posts the current filters and page; on "0000" it adds the page to the list (page 1 replaces
     * it) and rebuilds the banners, all on the UI thread.
     */
    fun loadEvents(eventType: String, showLoading: Boolean) {
        val token: String = getPref("authorization", "")
        // cityFilter holds the "all" label when that entry was picked, and an empty string is sent
        // for it instead.
        val artEventData = ArtEventData(
            eventType, iCultureId, dateFilter,
            if (cityFilter == getString(R.string.all)) ""
            else cityFilter,
            "", 50, pageNumber, menuLevel, expoAreaFilter, categoryFilter
        )

        val jsonData = Gson().toJson(artEventData)
        logMessage("(getDisCountInfo) JSONData :$jsonData")

        // The loading view is shown only for the first page, so loading later pages does not cover
        // the list.
        if (pageNumber == 1 && showLoading) showLoading(this, getString(R.string.loading))

        // The callbacks read pageNumber when they run, so the loading view is hidden only when the
        // first page was asked for.
        ApiRequests.postArtEvents(token, jsonData, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Any network failure clears loadingInProgress and shows an error dialog.
                if (pageNumber == 1) hideLoading()
                loadingInProgress = false
                showMessageDialog(getString(R.string.network_error)) { dialog, _ ->
                    dialog.dismiss()
                    // Dismissing the error empties the list, so no stale entries stay on the
                    // screen.
                    resetEventList()
                }
                logMessage("(getDisCountInfo)fail :" + e.message)
            }

            override fun onResponse(call: Call, response: Response) {
                // Both branches clear loadingInProgress first, so the tabs can switch again even
                // after an error.
                if (pageNumber == 1) hideLoading()
                loadingInProgress = false
                if (!response.isSuccessful) {
                    showMessageDialog(getString(R.string.response_error)) { dialog, _ ->
                        dialog.dismiss()
                        resetEventList()
                    }
                    logMessage("(getDisCountInfo)response: ${response.body?.string()}")
                } else {
                    // The body is read once into a local, because it is both logged and parsed.
                    val responseBody = response.body?.string()
                    logMessage("(getDisCountInfo)success response: $responseBody")
                    val result = Gson().fromJson<ArtEventResult>(
                        responseBody,
                        ArtEventResultType().type
                    )

                    // With the language code "CN" the main message is used; otherwise the English
                    // one is used unless it is null or empty.
                    val msg = if (CommonUtil.getLanguageCode() == "CN") {
                        result.msg
                    } else {
                        val msgEn = result.msgEn
                        if (msgEn == null || msgEn.isEmpty()) {
                            result.msg
                        } else {
                            result.msgEn
                        }
                    }

                    // The result code picks the outcome: "0004" and "4004" log the user out,
                    // "0000" shows the data, "9999" shows a generic error, and any other code
                    // shows the server message.
                    when (result.code) {
                        "0004", "4004" -> {
                            logout(true)
                        }
                        "0000" -> {
                            // The page counter goes up before setListOnUi, so there pageNumber is
                            // one past the page just loaded.
                            pageNumber++
                            logMessage("優惠活動共" + result.result.totalRecords + "筆")
                            val activity = result.result.activity
                            totalPages = result.result.totalPage

                            val banners = result.result.banners
                            val carouselTime = banners.carousel_time
                            val list = banners.list

                            // The banner list, the event list and setListOnUi all run in this one
                            // UI-thread block.
                            runOnUiThread { bannerItems.clear() // the lists that the banner and the RecyclerView show change on the UI thread only
                            list?.forEach { data ->
                                bannerItems.add(
                                    ArtBannerListData(
                                        data.bid, data.img_path, data.open_url
                                    )
                                )
                            }

                            logMessage("size: ${bannerItems.size}")
                            CommonUtil.dataList = bannerItems

                            // Only the server's page 1 clears the list; later pages are added to
                            // its end.
                            if (result.result.page == 1) artEventList.clear()

                            // Null text fields become empty strings, and titles and places go
                            // through toPlainText before display.
                            activity?.forEach {
                                val title = CommonUtil.toPlainText(it.title ?: "")
                                val locationName = CommonUtil.toPlainText(it.locationName ?: "")
                                val startDate = it.startDate ?: ""
                                val endDate = it.endDate ?: ""
                                // A date range is shown only when both ends exist; for example,
                                // start "A" and end "B" give "A~B", and a missing end gives an
                                // empty date.
                                val date = if (startDate.isNotEmpty() && endDate.isNotEmpty()) {
                                    "$startDate~$endDate"
                                } else {
                                    ""
                                }

                                val imageUrl = it.imageUrl ?: ""
                                // An item counts as a favorite only when its flag is "Y".
                                artEventList.add(
                                    ArtEventListData(
                                        it.uid ?: "",
                                        title, date, locationName, imageUrl,
                                        it.favorite == "Y",
                                        it.type,
                                        it.category
                                    )
                                )
                            }

                            // Runs inside the UI-thread block above, after both lists are filled.
                            setListOnUi(carouselTime) }
                        }
                        "9999" -> {
                            showMessage(getString(R.string.response_error))
                        }
                        else -> {
                            showMessage(msg ?: "")
                        }
                    }
                }
            }

            // Applies the banner interval, the empty-state text, the footer flag and the list to
            // the adapter.
            private fun setListOnUi(carouselTime: String) {
                // adjust auto scroll time
                if (bannerItems.size > 0) {
                    // carousel_time is in seconds; for example, "5" gives 5000 ms. "0" or an empty
                    // value leaves the interval as it was.
                    if (!TextUtils.isEmpty(carouselTime) && carouselTime != "0") {
                        val millSecond = Integer.parseInt(carouselTime) * 1000
                        CommonUtil.timeoutMillis = millSecond
                        bannerPager?.setInterval(millSecond)
                    } else {
                        logMessage("time is 0")
                    }

                    // refresh banner list
                    bannerPager?.refreshData(bannerItems)
                }

                // load data
                if (artEventList.isEmpty()) {
                    // With an empty list, the empty-state text shows and no more pages are
                    // offered.
                    findViewById<TextView>(R.id.event_no_data).visibility = View.VISIBLE
                    hasMore = false
                } else {
                    findViewById<TextView>(R.id.event_no_data).visibility = View.GONE
                    // pageNumber is already one past the loaded page; with totalPages 4, after
                    // page 3 it is 4 and 4 < 5 offers more, after page 4 it is 5 and nothing more
                    // is offered.
                    hasMore = pageNumber < totalPages + 1
                }

                // update adapter
                if (needsRefresh) {
                    // The flag is cleared so that later pages of the same search update this
                    // adapter instead of replacing it.
                    needsRefresh = false
                    setupRecyclerView()
                } else {
                    // Later pages keep the adapter and only refresh its footer flag and list.
                    artEventAdapter.showFooter = hasMore
                    artEventAdapter.artEventList = artEventList
                    artEventAdapter.notifyDataSetChanged()
                }
            }
        })
    }

    /**
     *  Init Recycler View
     */
    val layoutManager = LinearLayoutManager(this)

    /**
     * Builds a new adapter on the shared layoutManager from the current lists and hasMore, and
     * attaches the scroll listener that watches for the bottom.
     */
    fun setupRecyclerView() {
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        findViewById<RecyclerView>(R.id.recycler_art_event).layoutManager = layoutManager
        // The click handler opens the detail screen with extras that depend on the tab shown at
        // click time.
        artEventAdapter = ArtEventAdapter3(this, artEventList, bannerItems, hasMore, object : ArtEventAdapter3.ArtEventListener {

                override fun onItemClick(id: String, type: String, category: String) {
                    logMessage("onItemClick id: $id, type: $type, category: $category")
                    // On the "00" tab the detail screen gets the item's category and type.
                    if (currentEventType == "00") {
                        val intent = Intent(this@ArtEventActivity, ArtExpoDetailActivity::class.java)
                        intent.putExtra("id", id)
                        intent.putExtra("footer", 3)
                        intent.putExtra("category", category)
                        intent.putExtra("type", type)
                        startActivity(intent)
                        overridePendingTransition(R.anim.no_animation, R.anim.no_animation)
                    } else if (currentEventType == "10") {
                        // On the "10" tab only the type is passed, with no category.
                        val intent = Intent(this@ArtEventActivity, ArtExpoDetailActivity::class.java)
                        intent.putExtra("id", id)
                        intent.putExtra("type", type)
                        intent.putExtra("footer", 3)
                        startActivity(intent)
                        overridePendingTransition(R.anim.no_animation, R.anim.no_animation)
                    } else {
                        // On the "30" tab the detail screen also gets whether this item's voucher
                        // was already used.
                        val intent = Intent(this@ArtEventActivity, ArtExpoDetailActivity::class.java)
                        intent.putExtra("id", id)
                        intent.putExtra("type", type)
                        intent.putExtra("footer", 3)
                        intent.putExtra("alreadyCheckout", isAlreadyCheckedOut(id))
                        intent.putExtra("isFromArtEvent", false)
                        intent.putExtra("category", category)
                        startActivity(intent)
                        overridePendingTransition(R.anim.no_animation, R.anim.no_animation)
                    }
                }
            })

        // Stable ids are turned on before the adapter is attached to the RecyclerView.
        artEventAdapter.setHasStableIds(true)
        findViewById<RecyclerView>(R.id.recycler_art_event).adapter = artEventAdapter
        // Keeps up to 50 item views cached off screen.
        findViewById<RecyclerView>(R.id.recycler_art_event).setItemViewCacheSize(50)
        // observe scroll bottom
        findViewById<RecyclerView>(R.id.recycler_art_event).addOnScrollListener(ArtEventScrollListener(this))
    }

    /**
     * True only when the used-voucher data has loaded and some entry's UID equals uid; with no
     * data it gives false.
     */
    fun isAlreadyCheckedOut(uid: String) : Boolean {
        return favoriteUsedResult?.voucherUsed?.any { favoriteEvent -> favoriteEvent.UID == uid } ?: false
    }

    private fun onMapClick(v: View?) {
        // open map
        val intent = Intent(this, ArtEventMapActivity::class.java)
        // The footer buttons for the map, the QR code and favorites open their screen with
        // CLEAR_TOP and close this one, so onDestroy runs and clears the option caches.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivityAndFinish(intent)
    }

    private fun onMenuClick(v: View?) {
        // open menu
        showMenuDialog()
    }

    private fun onMessageClick(v: View?) {
        // open message
        openMessages()
    }

    /**
     * Search starts again from page 1 with a new adapter and the current filters.
     */
    private fun onSearchClick(v: View?) {
        pageNumber = 1
        needsRefresh = true
        reloadCurrentTab()
    }

    private fun onQrCodeClick(v: View?) {
        // open coupon select
        val intent = Intent(this, CouponSelectActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivityAndFinish(intent)
    }

    private fun onFavoriteClick(v: View?) {
        // open favorite list
        val intent = Intent(this, FavoriteActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivityAndFinish(intent)
    }

    private fun onAccountInfoClick(v: View?) {
        // open my account
        openPassportOrAccount()
    }

    /**
     * Lists the cached activities of the current menu level; each name's index matches its
     * activity, so which picks the right one.
     */
    private fun onActivityAreaClick(v: View?) {
        val activityList = if (menuLevel == "1") {
            getStoredActivityList("artEventLimitedZone")
        } else {
            getStoredActivityList("artEventDiscount")
        }

        val activityNameList = mutableListOf<String>()
        activityList.forEach {
            activityNameList.add(it.name)
        }
        AlertDialog.Builder(this).setItems(activityNameList.toTypedArray()) { dialog: DialogInterface, which: Int ->
            onActivityPicked(activityList, dialog, which)
        }.show()
    }

    /*---- tool function ----*/

    private fun openMarketPage(dialog: MaterialDialog, which: DialogAction) {
        // The store page is opened by this app's package id.
        dialog.dismiss()
        val intent = Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=com.dalverix.prec"))
        // If no app can open the store link, a chooser is shown instead.
        try {
            startActivity(intent)
        } catch (e: Exception) {
            startActivity(Intent.createChooser(intent, ""))
        }
        // The screen closes after either attempt, so a forced update cannot be skipped here.
        finish()
    }
}
