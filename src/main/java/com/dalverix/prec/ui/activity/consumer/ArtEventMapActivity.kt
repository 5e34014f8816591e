/*
 * Shows a map screen with two tabs, one for art events and one for stores, each drawn as Google
 * Map markers with a matching RecyclerView list below. Startup checks location permission and
 * shows a tab. That tab resets the filters and calls setupMap, which asks for the map (onMapReady)
 * and the last known location (onLocationResult); these start a nearby query. Each query sends
 * JSON through ApiRequests, parses the reply with Gson on the callback thread, fills eventList or
 * storeList, then clears and redraws the map and list on the UI thread. Each marker tag packs list
 * position * 10 + marker type, which onMarkerSelected decodes.
 */
package com.dalverix.prec.ui.activity.consumer

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.MarkerOptions
import com.dalverix.prec.R
import com.dalverix.prec.network.dataModule.EventMapResult
import com.dalverix.prec.network.dataModule.EventMapSearchData
import com.dalverix.prec.network.dataModule.StoreMapSearchData
import com.dalverix.prec.network.dataModule.StoreMapSearchResult
import com.dalverix.prec.network.dataModule.TvEventMapData
import com.dalverix.prec.network.dataModule.TvStoreMapData
import com.dalverix.prec.ui.BaseActivity
import app.adapter.MapInfo
import app.adapter.MapInfoAdapter
import app.adapter.MapInfoAdapter2
import app.adapter.ArtEventMapList
import app.api.ApiRequests
import app.config.model.PartyType
import app.config.model.CommonUtil
import app.consumer.coupon.EventDisplayType
import app.consumer.coupon.EventListData
import app.consumer.coupon.StoreListData
import app.consumer.coupon.ArtExpoItemListener
import app.consumer.coupon.ArtEventMapScrollListener
import app.consumer.coupon.MarkerFocusListener
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Task
import com.google.android.gms.maps.OnMapReadyCallback
import java.io.IOException
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Acts as its own map-ready callback and marker-click listener: setupMap passes this to
 * getMapAsync, and onMapReady registers this for marker clicks.
 */
class ArtEventMapActivity : BaseActivity(), OnMapReadyCallback, GoogleMap.OnMarkerClickListener {

    companion object {
        /**
         * Only forwards to hideLoadingIfRefreshing, which fetches the next event page when
         * hasMorePages is true.
         */
        fun loadMore(activity: ArtEventMapActivity) {
            activity.hideLoadingIfRefreshing()
        }
    }

    /**
     * Set by checkLocationPermission or by the permission result. It decides whether the
     * last-location lookup runs, whether the my-location layer is turned on, and whether
     * onMapReady falls back to the preset coordinate.
     */
    private var hasLocationPermission = false
    /**
     * Copied from the stored isReload preference in onResume. While it is true, searchEvents keeps
     * totalPage and restarts eventList, and both event queries skip their camera move. Each
     * successful event query sets it back to false.
     */
    private var isReload = false
    /**
     * True while another event page can still be fetched. It is recomputed after each successful
     * searchEvents and reset to false whenever a new search or a filter reset starts.
     */
    var hasMorePages  = false

    /** 是否正在載入下一頁 */
    var isRefreshing = false
    internal var unusedCount = 0
    internal var unusedIndex = 0

    // 防止快速連続結擊
    private var lastClickTime = 0L
    /**
     * Tracks the active tab; false means stores. It starts false, so the first tab shown is
     * stores. The tab handlers flip it only when switching, and the location, map and marker code
     * branch on it.
     */
    private var isEventTab = false

    /**
     * Maps a category display name to its category id. It is filled lazily the first time the type
     * filter opens, from the cached JSON preference or from requestCategories, and
     * showCategoryDialog looks names up in it.
     */
    private var categoryMap: Map<String,String> = emptyMap()
    //位置權限要求碼
    private val LOCATION_REQUEST_CODE = 1001

    //藝文活動地圖 == start ==》
    private lateinit var googleMap: GoogleMap
    /**
     * Read-only view of googleMap. That field is lateinit and is assigned only in onMapReady, so
     * reading it before the map is ready throws.
     */
    internal val mMap get() = googleMap

    /**
     * Created in setupMap. onClickMyLocation uses it, and that handler is registered only in
     * onMapReady, which setupMap triggers, so the client is already set by the time the handler
     * can run.
     */
    private lateinit var  fusedLocationClient: FusedLocationProviderClient

    //台北101
    private var defaultLocation = LatLng(25.034027, 121.563910)

    /**
     * Holds the stores behind the current store markers, in the order showStoreMarkers sorted
     * them. A store marker's tag divided by 10 indexes into this order.
     */
    var storeList: MutableList<StoreListData> = mutableListOf()
    /**
     * Holds the events behind the event markers. searchEvents appends each page and clears the
     * list only for a first page or a reload, so it holds every loaded page. fetchNearbyEvents
     * replaces the list whole.
     */
    var eventList: MutableList<EventListData> = mutableListOf()
    /**
     * Created by showEventResults when isFirstPage is true. Later pages only update its footer
     * flag and list and then notify it, instead of creating a new adapter.
     */
    internal var eventAdapter: MapInfoAdapter2? = null
    private var storeAdapter: MapInfoAdapter? = null

    /**
     * Rows of the event list, each holding its marker. clearMap empties it, and it is rebuilt from
     * eventList on every redraw.
     */
    private val eventItems: MutableList<ArtEventMapList> = mutableListOf()
    /**
     * Rows of the store list, each holding its marker. clearMap empties it on the store tab, and
     * showStoreMarkers appends to it.
     */
    private val storeItems: MutableList<MapInfo> = mutableListOf()

    /**
     * Closed by both onClickDialogLeft and onClickDialogRight when it exists and is showing.
     */
    internal var dialog2: AlertDialog? = null
    /**
     * Store filters. They hold the picked city and district text, or empty when unset.
     * searchStores sends the all label as an empty value.
     */
    private var city: String = ""
    private var district: String = ""

    /**
     * Event filters read by searchEvents: the category id from categoryMap, the date as y/MM/dd
     * text, the city text and the trimmed keyword. resetSearchFilters empties all four.
     */
    private var categoryId: String = ""
    private var date: String = ""
    private var eventCity: String = ""
    private var keyword: String = ""
    /**
     * When true, the next non-empty showEventResults builds a new adapter and adds a scroll
     * listener. Every new search or reset sets it true, and that first redraw sets it false.
     */
    private var isFirstPage = true

    /**
     * Records whether the latest event query was by location (fetchNearbyEvents) or by filters
     * (searchEvents). onResume uses it to choose how to reload.
     */
    private var searchByLocation = true

    /**
     * Shared vertical manager for the event list. It is attached to the RecyclerView again on each
     * first-page redraw.
     */
    internal val layoutManager = LinearLayoutManager(this)

    /**
     * Next event page to request, starting at 1. It is incremented after each successful
     * searchEvents response, so after n loaded pages it equals n + 1.
     */
    private var currentPage = 1

    /**
     * Page count taken from each searchEvents response that is not a reload.
     */
    private var totalPage = 1

    /**
     * Rows per event page. A reload asks for currentPage * pageSize rows in a single request.
     */
    private val pageSize = 50

//    <== end<< 藝文活動地圖

    private var selectedMarker: Marker? = null

    /**
     * Picks the footer icons by role and runs the permission check, which shows the first tab and
     * starts loading the map. It then wires every click and editor listener and stores isReload as
     * N.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_art_event_map)

        // 設定底選單主題
        if (getUserRole() == PartyType.STORE){ // 經銷商主題
            // Store users get the store footer icons, and every other role gets the customer
            // icons.
            setThemeImage(getDrawable(R.drawable.foot_coupon_store_a), getDrawable(R.drawable.foot_coupon_store_b), findViewById<ImageView>(R.id.image_foot_coupon))
        } else{
            setThemeImage(getDrawable(R.drawable.foot_coupon_customer_user_a), getDrawable(R.drawable.foot_coupon_customer_user_b), findViewById<ImageView>(R.id.image_foot_coupon))
        }

        //檢查位置權限，若允許就開始撈地圖資料
        checkLocationPermission()

        // 點擊避開底圖
        findViewById<ConstraintLayout>(R.id.artEvent_search_area).isClickable = true
        findViewById<ConstraintLayout>(R.id.artStore_search_area).isClickable = true

        //標題列點選
        findViewById<ImageView>(R.id.header_menu).setOnClickListener { onClickMenu(it) }
        findViewById<ImageView>(R.id.header_message).setOnClickListener { onClickMessage(it) }

        //Tab
        findViewById<LinearLayout>(R.id.artEvent).setOnClickListener { onClickEventTab(it) }

        findViewById<ConstraintLayout>(R.id.artEvent_eventType_area).setOnClickListener { onClickEventType(it) }
        findViewById<ConstraintLayout>(R.id.artEvent_date_area).setOnClickListener { onClickDate(it) }
        findViewById<ConstraintLayout>(R.id.artEvent_city_area).setOnClickListener { onClickEventCity(it) }
        // The keyboard search action on the event keyword field runs the same page-1 search as the
        // search button.
        findViewById<EditText>(R.id.artEvent_key_search).setOnEditorActionListener { v, actionId, event -> onEventKeySearchAction(v, actionId, event) }
        findViewById<ConstraintLayout>(R.id.artEvent_search_area).setOnClickListener { onClickEventSearch(it) }

        // Store tab controls. The area picker depends on the city chosen first, because
        // onClickStoreArea looks up districts by the current city.
        findViewById<LinearLayout>(R.id.artStore).setOnClickListener { onClickStoreTab(it) }
        findViewById<ConstraintLayout>(R.id.artStore_city_area).setOnClickListener { onClickStoreCity(it) }
        findViewById<ConstraintLayout>(R.id.artStore_area_area).setOnClickListener { onClickStoreArea(it) }
        findViewById<EditText>(R.id.artStore_key_search).setOnEditorActionListener { v, actionId, event -> onStoreKeySearchAction(v, actionId, event) }
        findViewById<ImageView>(R.id.artStore_search).setOnClickListener { onClickStoreSearch(it) }

        //底選單點選
        findViewById<Button>(R.id.foot_favorite).setOnClickListener{ onClickFavorite(it) }
        findViewById<Button>(R.id.foot_QRCode).setOnClickListener { onClickQrCode(it) }
        findViewById<Button>(R.id.foot_art_event).setOnClickListener { onClickArtEventFoot(it) }
        findViewById<Button>(R.id.foot_account_info).setOnClickListener{ onClickAccountFoot(it) }

        findViewById<ImageView>(R.id.image_banner).setOnClickListener { onClickBanner(it) }

        // Sets the reload flag to N at creation, so the first onResume does not refetch. onResume
        // reloads only when the flag reads Y.
        savePrefString("isReload", "N")
    }

    /**
     * Store users get the default back behaviour. Every other role is sent to its home screen
     * through openHomeForRole instead.
     */
    override fun onBackPressed() {
        if (getUserRole() == PartyType.STORE){
            super.onBackPressed()
        }else{
            openHomeForRole()
        }
    }

    override fun onPause() {
        super.onPause()
        // 取消動畫
        overridePendingTransition(R.anim.activity_anim_open, R.anim.activity_anim_open)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty permissions or results array, as happens when the request is interrupted,
        // changes nothing. Otherwise only the first grant result is read, matching the single
        // permission that requestLocationPermission asks for.
        if (permissions.isNotEmpty() && grantResults.isNotEmpty()) {
            // On a grant, showStoreTab runs setupMap with permission set, so the last location is
            // fetched and the nearby store query follows.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 使用者同意取得位置資訊，設為已取得權限狀態
                hasLocationPermission = true
                //定位資料後直接呼叫
                showStoreTab()
            }else{
                // 使用者拒絕 或 按下【不再詢問】
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_FINE_LOCATION )) {
                    // Reached after a denial when no rationale may be shown, which means the user
                    // chose not to be asked again. The dialog's left button shows the store tab
                    // without location, and the right button opens this app's system settings
                    // page.
                    val title = getString(R.string.permission_request_location_title)
                    val message = getString(R.string.map_tips)

                    //使用者選【不再提醒】→ 開啟 App info 讓他自己再勾
                    showTitledTwoButtonDialog(this, R.layout.general_id_layout, title, message,
                        { openLocationSettingsFallback() },
                        { openAppSettings() }
                    )
                } else {
                    //還允許詢問 → 直接顯示店家地圖
                    showStoreTab()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        //使用者閱讀訊息後更新未讀數量
        val textUnReadMsg = findViewById<TextView>(R.id.message_amount)
        // Refreshes both unread badges on every resume. Returning from a message screen therefore
        // shows the new counts.
        updateMessageBadge(textUnReadMsg)
        val textUnReadMsgP = findViewById<TextView>(R.id.message_amount_footer)
        updateMessageBadge(textUnReadMsgP)

        //需要重新載入時，重撈地圖資料
       isReload = getPref("isReload", "N") == "Y"
        // A Y flag reloads events the way they were last loaded. After a location query it asks
        // again around defaultLocation, which is the last fix or the preset coordinate. After a
        // filter search it asks again for every page loaded so far.
        if (isReload){
            if (searchByLocation){
                this.fetchNearbyEvents(defaultLocation.latitude, defaultLocation.longitude)
            }else{
                // Worked example: after two pages currentPage is 3. It drops to 2, and page 1 is
                // requested with 2 * 50 = 100 rows. On success currentPage rises back to 3, so the
                // next scroll load still asks for page 3.
                currentPage -= 1
                this.searchEvents(1, currentPage * pageSize)
            }
            // Clears the flag right after starting the query, so the next resume does not repeat
            // it.
            savePrefString("isReload", "N")
        }

        // Store users have no header message icon or badge, so they are hidden. Other roles
        // instead hide the footer badge.
        if (getUserRole() == PartyType.STORE){
            findViewById<TextView>(R.id.message_amount).visibility = View.GONE
            findViewById<ImageView>(R.id.header_message).visibility = View.GONE
        }else{
            findViewById<TextView>(R.id.message_amount_footer).visibility = View.GONE
        }
    }

    /** 還有下一頁時，載入下一頁藝文活動 */
    fun hideLoadingIfRefreshing() {
        // Does nothing once the last page is loaded. Otherwise it marks a load in progress and
        // requests page currentPage, which already points one past the last loaded page. Both
        // searchEvents callbacks clear isRefreshing.
        if (hasMorePages) {
            isRefreshing = true
            logMessage("updateRecyclerView: $currentPage")
            this.searchEvents(currentPage, pageSize)
        }
    }

//-----------------------------------------按鈕處理 <== start ---------------------------------------------------------------------------------------------------
//--------------------------------------------------------------------------------------------------------------------------------------------------------

    fun onClickMenu(view: View){
        // Header buttons delegate to navigation helpers.
        this.showMenuDialog()
    }

    fun onClickMessage(view: View){
        this.openMessages()
    }

    /**
     * Taps on the tab that is already active are ignored. isEventTab is flipped only after
     * showEventTab has started the location lookup. onLocationResult reads the flag when the
     * location arrives, so it must hold the new tab by then.
     */
    fun onClickEventTab(view: View){
        if (!isEventTab){
            showEventTab()
            isEventTab = true
        }
    }

    /**
     * Highlights the event tab and shows its filter panel. It then resets every filter and the
     * paging, and calls setupMap to fetch the map and the location again.
     */
    private fun showEventTab(){
        // 將icon和字體變顯眼
        findViewById<ImageView>(R.id.image_artEvent).alpha = 1.0f
        findViewById<TextView>(R.id.text_artEvent).alpha = 1.0f
        findViewById<ImageView>(R.id.image_artStore).alpha = 0.5f
        findViewById<TextView>(R.id.text_artStore).alpha = 0.5f
        // 箭頭
        findViewById<ImageView>(R.id.tab_artEvent).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.tab_artStore).visibility = View.INVISIBLE
        // 搜尋條件
        findViewById<ConstraintLayout>(R.id.artEvent_search_area).visibility = View.VISIBLE
        findViewById<ConstraintLayout>(R.id.artStore_search_area).visibility = View.GONE
        //重置搜尋條件
        resetSearchFilters()

        this.setupMap()
    }

    /**
     * Resets both tabs' filter labels and values, and the event paging to page 1 with no further
     * pages. The next searchEvents therefore starts a fresh list.
     */
    private fun resetSearchFilters(){
        // 店家搜尋條件
        findViewById<TextView>(R.id.artStore_text_city).text = getString(R.string.all_city)
        city = ""
        findViewById<TextView>(R.id.artStore_text_area).text = getString(R.string.all_area)
        district = ""
        findViewById<EditText>(R.id.artStore_key_search).setText("")
        // 藝文活動搜尋條件
        findViewById<TextView>(R.id.text_eventType).text = getString(R.string.all_category)
        findViewById<TextView>(R.id.text_date).text = getString(R.string.select_all_label)
        findViewById<TextView>(R.id.artEvent_text_city).text = getString(R.string.all_city)
        findViewById<EditText>(R.id.artEvent_key_search).setText("")
        categoryId = ""
        date = ""
        eventCity = ""
        keyword = ""
        currentPage = 1
        isFirstPage = true
        hasMorePages  = false
    }

    /**
     * Starts a new filtered search from page 1. isFirstPage makes showEventResults build a fresh
     * adapter, and the page-1 response makes searchEvents clear the old events.
     */
    fun onClickEventSearch(view: View?){
        currentPage = 1
        isFirstPage = true
        hasMorePages  = false
        keyword = findViewById<EditText>(R.id.artEvent_key_search).text.toString().trim()
        this.searchEvents(currentPage, pageSize)
    }

    /**
     * Only the search action runs the query. Returning true consumes every editor action from this
     * field, whether it is a search or not.
     */
    fun onEventKeySearchAction(view: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            currentPage = 1
            isFirstPage = true
            hasMorePages  = false
            keyword = findViewById<EditText>(R.id.artEvent_key_search).text.toString().trim()
            this.searchEvents(currentPage, pageSize)
        }
        return true
    }

    /**
     * Searches stores with the trimmed keyword on the keyboard search action. Like the event
     * field, it consumes every action.
     */
    fun onStoreKeySearchAction(view: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            this.searchStores(
                findViewById<EditText>(R.id.artStore_key_search).text.toString().trim()
            )
        }
        return true
    }

    fun onClickEventType(view: View?){
        // Ignores a tap within 1000 ms of the last handled tap on this filter or the date filter,
        // because both share lastClickTime. Categories come from memory first, then from the
        // cached JSON preference, then from the network.
        if (System.currentTimeMillis() - lastClickTime > 1_000) {
            if (categoryMap.isEmpty()){
                val json = getPref("artEventCategory","")
                if (json.isNotEmpty()){
                    categoryMap = Gson().fromJson(json, object : TypeToken<Map<String, String>>() {}.type)
                    showCategoryDialog(categoryMap.keys.toList())
                }else{
                    // A network result is kept in memory and cached as JSON, so later opens skip
                    // the request. The dialog is shown through runOnUiThread.
                    requestCategories { map ->
                        categoryMap = map
                        savePrefString("artEventCategory", Gson().toJson(map))
                        runOnUiThread {
                            showCategoryDialog(map.keys.toList())
                        }
                    }
                }
            }else{
                showCategoryDialog(categoryMap.keys.toList())
            }
            // The timestamp is taken when the handler runs, not when the dialog closes. A second
            // tap within a second of opening is therefore dropped.
            lastClickTime = System.currentTimeMillis()
        }
    }

    fun onClickDate(view: View?){
        // Opens a date picker preset to today, behind the same 1000 ms debounce as the category
        // filter.
        if (System.currentTimeMillis() - lastClickTime > 1_000) {
            val cal = Calendar.getInstance()

            DatePickerDialog(
                this,
                R.style.CustomDatePickerDialog,
                { picker, y, m, d ->
                    this.onDatePicked(picker, y, m, d)
                },
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH)
            ).show()

            lastClickTime = System.currentTimeMillis()

        }
    }

    fun onClickEventCity(view: View?){
        // Index 0 is the localized all label, which searchEvents sends as an empty city. Any other
        // pick is stored as the text shown.
        val cities: Array<String> = arrayOf(getString(R.string.all),
            "台北市","新北市","基隆市","桃園市",
            "新竹縣","新竹市","苗栗縣","台中市",
            "南投縣","彰化縣","雲林縣","嘉義縣",
            "嘉義市","台南市","高雄市","屏東縣",
            "宜蘭縣","花蓮縣","台東縣","澎湖縣",
            "金門縣","連江縣" )

        // 1️⃣ 建立對話框
        val dialogBuilder = AlertDialog.Builder(this).apply {
            setTitle(getString(R.string.all_city))
            setItems(cities) { d, which ->
                d.dismiss()
                // 2️⃣ 更新選取的縣市
                findViewById<TextView>(R.id.artEvent_text_city).text = cities[which]
                eventCity = cities[which]
                logMessage("city: ${findViewById<TextView>(R.id.artEvent_text_city).text}")

            }
        }
        dialogBuilder.show()
    }

    /**
     * DatePicker months start at 0, so m + 1 is written, and the day is zero-padded. Month index 0
     * with day 5 gives y/01/05. The label text becomes the date filter that searchEvents sends.
     */
    fun onDatePicked(picker: DatePicker?, y: Int, m: Int, d: Int){
        findViewById<TextView>(R.id.text_date).text = String.format(
            Locale.getDefault(), "%d/%02d/%02d", y, m + 1, d)
        date = findViewById<TextView>(R.id.text_date).text.toString()
    }


    /**
     * Taps on the store tab while it is already active are ignored. isEventTab is flipped after
     * showStoreTab has started the location lookup.
     */
    fun onClickStoreTab(view: View){
        if (isEventTab){
            showStoreTab()
            isEventTab = false
        }
    }

    /**
     * Mirrors showEventTab for stores. The permission paths also call it directly without touching
     * isEventTab, which stays false at startup.
     */
    fun showStoreTab(){
        // 將icon和字體變顯眼
        findViewById<ImageView>(R.id.image_artEvent).alpha = 0.5f
        findViewById<TextView>(R.id.text_artEvent).alpha = 0.5f
        findViewById<ImageView>(R.id.image_artStore).alpha = 1.0f
        findViewById<TextView>(R.id.text_artStore).alpha = 1.0f
        // 箭頭
        findViewById<ImageView>(R.id.tab_artEvent).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.tab_artStore).visibility = View.VISIBLE
        // 搜尋條件
        findViewById<ConstraintLayout>(R.id.artEvent_search_area).visibility = View.GONE
        findViewById<ConstraintLayout>(R.id.artStore_search_area).visibility = View.VISIBLE
        //重置搜尋條件
        resetSearchFilters()

        this.setupMap()
    }

    fun onClickStoreCity(view: View?){
        val cities: Array<String> = arrayOf(getString(R.string.all),
            "台北市","新北市","基隆市","桃園市",
            "新竹縣","新竹市","苗栗縣","台中市",
            "南投縣","彰化縣","雲林縣","嘉義縣",
            "嘉義市","台南市","高雄市","屏東縣",
            "宜蘭縣","花蓮縣","台東縣","澎湖縣",
            "金門縣","連江縣" )

        // 1️⃣ 建立對話框
        val dialogBuilder = AlertDialog.Builder(this).apply {
            setTitle(getString(R.string.all_city))
            // Picking a city stores it, enables the area picker and clears the district. This way
            // a district from the previous city is never sent with the new one.
            setItems(cities) { d, which ->
                d.dismiss()
                // 2️⃣ 更新選取的縣市
                findViewById<TextView>(R.id.artStore_text_city).text = cities[which]
                city = cities[which]
                logMessage("city: $city")
                findViewById<ImageView>(R.id.artStore_img_area).isEnabled = true
                findViewById<TextView>(R.id.artStore_text_area).text = getString(R.string.all_area)
                district = ""
            }
        }
        dialogBuilder.show()
    }

    fun onClickStoreArea(view: View?){
        // Districts come from categoryForCity. With no city chosen, or with a city that is not a
        // key, the lookup returns null and the dialog is built with that null list. Index 0 of a
        // real list is the all label, which searchStores sends as an empty area.
        val districts: Array<String>? = categoryForCity(city)
        // 1️⃣ 建立對話框
        val dialogBuilder = AlertDialog.Builder(this).apply {
            setTitle(getString(R.string.all_area))
            setItems(districts) { d, which ->
                d.dismiss()
                // 2️⃣ 更新選取的行政區
                findViewById<TextView>(R.id.artStore_text_area).text = districts!![which]
                district = districts[which]
                logMessage("dist: $district")
            }
        }
        dialogBuilder.show()
    }

    fun onClickStoreSearch(view: View){
        this.searchStores(
            findViewById<EditText>(R.id.artStore_key_search).text.toString().trim()
        )
    }

    /**
     * Each footer button leads to a different screen depending on whether the user is a store or
     * another role.
     */
    fun onClickFavorite(view: View?){
        if (getUserRole() == PartyType.STORE){
            this.openStoreIncome()
        }else{
            this.openFavorites()
        }
    }

    fun onClickQrCode(view: View){
        if (getUserRole() == PartyType.STORE){
            this.openMessages()
        }else{
            this.openCouponOrItem()
        }
    }

    fun onClickArtEventFoot(view: View?){
        if (getUserRole() == PartyType.STORE){
            this.openCouponOrItem()
        }else{
            this.openArtEvent()
        }
    }

    /**
     * The account footer button opens the same target for every role.
     */
    fun onClickAccountFoot(view: View?){
        this.openPassportOrAccount()
    }

    /**
     * The banner opens the art event detail screen.
     */
    fun onClickBanner(view: View?){
        this.loadArtEventDetail()
    }

    fun onClickDialogLeft(view: View?){
        // Both dialog buttons only close dialog2, when it exists and is showing. Neither records a
        // choice.
        if (dialog2 != null){
            if (dialog2!!.isShowing){
                dialog2!!.dismiss()
            }
        }
    }

    fun onClickDialogRight(view: View?){
        if (dialog2 != null){
            if (dialog2!!.isShowing){
                dialog2!!.dismiss()
            }
        }
    }

    // 依縣市取得行政區清單，查無縣市時回傳 null
    private fun categoryForCity(city: String): Array<String>? {
        // The map is rebuilt on every call. The all label maps to a one-item array. Every other
        // key maps to the all label followed by its entries, and any other text, including an
        // empty city, yields null.
        val districtMap = mapOf(
            getString(R.string.all) to arrayOf(getString(R.string.all)),
            "\u53f0\u5317\u5e02" to arrayOf(getString(R.string.all), "\u4e2d\u6b63\u5340", "\u5927\u540c\u5340",
                "\u4e2d\u5c71\u5340", "\u842c\u83ef\u5340", "\u4fe1\u7fa9\u5340", "\u677e\u5c71\u5340",
                "\u5927\u5b89\u5340", "\u5357\u6e2f\u5340", "\u5317\u6295\u5340", "\u5167\u6e56\u5340",
                "\u58eb\u6797\u5340", "\u6587\u5c71\u5340"),
            "\u65b0\u5317\u5e02" to arrayOf(getString(R.string.all), "\u677f\u6a4b\u5340", "\u65b0\u838a\u5340",
                "\u6cf0\u5c71\u5340", "\u6797\u53e3\u5340", "\u6de1\u6c34\u5340", "\u91d1\u5c71\u5340",
                "\u516b\u91cc\u5340", "\u842c\u91cc\u5340", "\u77f3\u9580\u5340", "\u4e09\u829d\u5340",
                "\u745e\u82b3\u5340", "\u6c50\u6b62\u5340", "\u5e73\u6eaa\u5340", "\u8ca2\u5bee\u5340",
                "\u96d9\u6eaa\u5340", "\u6df1\u5751\u5340", "\u77f3\u7887\u5340", "\u65b0\u5e97\u5340",
                "\u576a\u6797\u5340", "\u70cf\u4f86\u5340", "\u4e2d\u548c\u5340", "\u6c38\u548c\u5340",
                "\u571f\u57ce\u5340", "\u4e09\u5cfd\u5340", "\u6a39\u6797\u5340", "\u9daf\u6b4c\u5340",
                "\u4e09\u91cd\u5340", "\u8606\u6d32\u5340", "\u4e94\u80a1\u5340"),
            "\u57fa\u9686\u5e02" to arrayOf(getString(R.string.all), "\u4ec1\u611b\u5340", "\u4e2d\u6b63\u5340",
                "\u4fe1\u7fa9\u5340", "\u4e2d\u5c71\u5340", "\u5b89\u6a02\u5340", "\u6696\u6696\u5340",
                "\u4e03\u5835\u5340"),
            "\u6843\u5712\u5e02" to arrayOf(getString(R.string.all), "\u6843\u5712\u5340", "\u4e2d\u58e2\u5340",
                "\u5e73\u93ae\u5340", "\u516b\u5fb7\u5340", "\u694a\u6885\u5340", "\u8606\u7af9\u5340",
                "\u9f9c\u5c71\u5340", "\u9f8d\u6f6d\u5340", "\u5927\u6eaa\u5340", "\u5927\u5712\u5340",
                "\u89c0\u97f3\u5340", "\u65b0\u5c4b\u5340", "\u5fa9\u8208\u5340"),
            "\u65b0\u7af9\u7e23" to arrayOf(getString(R.string.all), "\u7af9\u5317\u5e02", "\u7af9\u6771\u93ae",
                "\u65b0\u57d4\u93ae", "\u95dc\u897f\u93ae", "\u5ce8\u7709\u9109", "\u5bf6\u5c71\u9109",
                "\u5317\u57d4\u9109", "\u6a6b\u5c71\u9109", "\u828e\u6797\u9109", "\u6e56\u53e3\u9109",
                "\u65b0\u8c50\u9109", "\u5c16\u77f3\u9109", "\u4e94\u5cf0\u9109"),
            "\u65b0\u7af9\u5e02" to arrayOf(getString(R.string.all), "\u6771\u5340", "\u5317\u5340", "\u9999\u5c71\u5340"),
            "\u82d7\u6817\u7e23" to arrayOf(getString(R.string.all), "\u82d7\u6817\u5e02", "\u901a\u9704\u93ae",
                "\u82d1\u88e1\u93ae", "\u7af9\u5357\u93ae", "\u982d\u4efd\u5e02", "\u5f8c\u9f8d\u93ae",
                "\u5353\u862d\u93ae", "\u897f\u6e56\u9109", "\u982d\u5c4b\u9109", "\u516c\u9928\u9109",
                "\u9285\u947c\u9109", "\u4e09\u7fa9\u9109", "\u9020\u6a4b\u9109", "\u4e09\u7063\u9109",
                "\u5357\u5e84\u9109", "\u5927\u6e56\u9109", "\u7345\u6f6d\u9109", "\u6cf0\u5b89\u9109"),
            "\u53f0\u4e2d\u5e02" to arrayOf(getString(R.string.all), "\u4e2d\u5340", "\u6771\u5340", "\u5357\u5340", "\u897f\u5340",
                "\u5317\u5340", "\u5317\u5c6f\u5340", "\u897f\u5c6f\u5340", "\u5357\u5c6f\u5340", "\u592a\u5e73\u5340",
                "\u5927\u91cc\u5340", "\u9727\u5cf0\u5340", "\u70cf\u65e5\u5340", "\u8c50\u539f\u5340",
                "\u540e\u91cc\u5340", "\u6771\u52e2\u5340", "\u77f3\u5ca1\u5340", "\u65b0\u793e\u5340",
                "\u548c\u5e73\u5340", "\u795e\u5ca1\u5340", "\u6f6d\u5b50\u5340", "\u5927\u96c5\u5340",
                "\u5927\u809a\u5340", "\u9f8d\u4e95\u5340", "\u6c99\u9e7f\u5340", "\u68a7\u68f2\u5340",
                "\u6e05\u6c34\u5340", "\u5927\u7532\u5340", "\u5916\u57d4\u5340", "\u5927\u5b89\u5340"),
            "\u5357\u6295\u7e23" to arrayOf(getString(R.string.all), "\u5357\u6295\u5e02", "\u57d4\u91cc\u93ae",
                "\u8349\u5c6f\u93ae", "\u7af9\u5c71\u93ae", "\u96c6\u96c6\u93ae", "\u540d\u9593\u9109",
                "\u9e7f\u8c37\u9109", "\u4e2d\u5bee\u9109", "\u9b5a\u6c60\u9109", "\u570b\u59d3\u9109",
                "\u6c34\u91cc\u9109", "\u4fe1\u7fa9\u9109", "\u4ec1\u611b\u9109"),
            "\u5f70\u5316\u7e23" to arrayOf(getString(R.string.all), "\u5f70\u5316\u5e02", "\u54e1\u6797\u5e02",
                "\u548c\u7f8e\u93ae", "\u9e7f\u6e2f\u93ae", "\u6eaa\u6e56\u93ae", "\u4e8c\u6797\u93ae",
                "\u7530\u4e2d\u93ae", "\u5317\u6597\u93ae", "\u82b1\u58c7\u9109", "\u82ac\u5712\u9109",
                "\u5927\u6751\u9109", "\u6c38\u9756\u9109", "\u4f38\u6e2f\u9109", "\u7dda\u897f\u9109",
                "\u798f\u8208\u9109", "\u79c0\u6c34\u9109", "\u57d4\u5fc3\u9109", "\u57d4\u9e7d\u9109",
                "\u5927\u57ce\u9109", "\u82b3\u82d1\u9109", "\u7af9\u5858\u9109", "\u793e\u982d\u9109",
                "\u4e8c\u6c34\u9109", "\u7530\u5c3e\u9109", "\u57e4\u982d\u9109", "\u6eaa\u5dde\u9109"),
            "\u96f2\u6797\u7e23" to arrayOf(getString(R.string.all), "\u6597\u516d\u5e02", "\u6597\u5357\u93ae",
                "\u864e\u5c3e\u93ae", "\u897f\u87ba\u93ae", "\u571f\u5eab\u93ae", "\u5317\u6e2f\u93ae",
                "\u83bf\u6850\u9109", "\u6797\u5167\u9109", "\u53e4\u5751\u9109", "\u5927\u57e4\u9109",
                "\u5d19\u80cc\u9109", "\u4e8c\u5d19\u9109", "\u9ea5\u5bee\u9109", "\u53f0\u897f\u9109",
                "\u6771\u52e2\u9109", "\u8912\u5fe0\u9109", "\u56db\u6e56\u9109", "\u53e3\u6e56\u9109",
                "\u6c34\u6797\u9109", "\u5143\u9577\u9109"),
            "\u5609\u7fa9\u7e23" to arrayOf(getString(R.string.all), "\u592a\u4fdd\u5e02", "\u6734\u5b50\u5e02",
                "\u5e03\u888b\u93ae", "\u5927\u6797\u93ae", "\u6c11\u96c4\u9109", "\u6eaa\u53e3\u9109",
                "\u65b0\u6e2f\u9109", "\u516d\u8173\u9109", "\u6771\u77f3\u9109", "\u7fa9\u7af9\u9109",
                "\u9e7f\u8349\u9109", "\u6c34\u4e0a\u9109", "\u4e2d\u57d4\u9109", "\u7af9\u5d0e\u9109",
                "\u6885\u5c71\u9109", "\u756a\u8def\u9109", "\u5927\u57d4\u9109", "\u963f\u91cc\u5c71\u9109"),
            "\u5609\u7fa9\u5e02" to arrayOf(getString(R.string.all), "\u6771\u5340", "\u897f\u5340"),
            "\u53f0\u5357\u5e02" to arrayOf(getString(R.string.all), "\u4e2d\u897f\u5340", "\u6771\u5340", "\u5357\u5340",
                "\u5317\u5340", "\u5b89\u5e73\u5340", "\u5b89\u5357\u5340", "\u6c38\u5eb7\u5340", "\u6b78\u4ec1\u5340",
                "\u65b0\u5316\u5340", "\u5de6\u93ae\u5340", "\u7389\u4e95\u5340", "\u6960\u897f\u5340",
                "\u5357\u5316\u5340", "\u4ec1\u5fb7\u5340", "\u95dc\u5edf\u5340", "\u9f8d\u5d0e\u5340",
                "\u5b98\u7530\u5340", "\u9ebb\u8c46\u5340", "\u4f73\u91cc\u5340", "\u897f\u6e2f\u5340",
                "\u4e03\u80a1\u5340", "\u5c07\u8ecd\u5340", "\u5b78\u7532\u5340", "\u5317\u9580\u5340",
                "\u65b0\u71df\u5340", "\u5f8c\u58c1\u5340", "\u767d\u6cb3\u5340", "\u6771\u5c71\u5340",
                "\u516d\u7532\u5340", "\u4e0b\u71df\u5340", "\u67f3\u71df\u5340", "\u9e7d\u6c34\u5340",
                "\u5584\u5316\u5340", "\u5927\u5167\u5340", "\u5c71\u4e0a\u5340", "\u65b0\u5e02\u5340",
                "\u5b89\u5b9a\u5340"),
            "\u9ad8\u96c4\u5e02" to arrayOf(getString(R.string.all), "\u6960\u6893\u5340", "\u5de6\u71df\u5340",
                "\u9f13\u5c71\u5340", "\u4e09\u6c11\u5340", "\u9e7d\u57d5\u5340", "\u524d\u91d1\u5340",
                "\u65b0\u8208\u5340", "\u82d3\u96c5\u5340", "\u524d\u93ae\u5340", "\u5c0f\u6e2f\u5340",
                "\u65d7\u6d25\u5340", "\u9cf3\u5c71\u5340", "\u5927\u5bee\u5340", "\u9ce5\u677e\u5340",
                "\u6797\u5712\u5340", "\u4ec1\u6b66\u5340", "\u5927\u6a39\u5340", "\u5927\u793e\u5340",
                "\u5ca1\u5c71\u5340", "\u8def\u7af9\u5340", "\u6a4b\u982d\u5340", "\u6893\u5b98\u5340",
                "\u5f4c\u9640\u5340", "\u6c38\u5b89\u5340", "\u71d5\u5de2\u5340", "\u7530\u5bee\u5340",
                "\u963f\u84ee\u5340", "\u8304\u8423\u5340", "\u6e56\u5167\u5340", "\u65d7\u5c71\u5340",
                "\u7f8e\u6fc3\u5340", "\u5167\u9580\u5340", "\u6749\u6797\u5340", "\u7532\u4ed9\u5340",
                "\u516d\u9f9c\u5340", "\u8302\u6797\u5340", "\u6843\u6e90\u5340", "\u90a3\u746a\u590f\u5340"),
            "\u5c4f\u6771\u7e23" to arrayOf(getString(R.string.all), "\u5c4f\u6771\u5e02", "\u6f6e\u5dde\u93ae",
                "\u6771\u6e2f\u93ae", "\u6046\u6625\u93ae", "\u842c\u4e39\u9109", "\u9577\u6cbb\u9109",
                "\u9e9f\u6d1b\u9109", "\u4e5d\u5982\u9109", "\u91cc\u6e2f\u9109", "\u9e7d\u57d4\u9109",
                "\u9ad8\u6a39\u9109", "\u842c\u5dd2\u9109", "\u5167\u57d4\u9109", "\u7af9\u7530\u9109",
                "\u65b0\u57e4\u9109", "\u678b\u5bee\u9109", "\u65b0\u5712\u9109", "\u5d01\u9802\u9109",
                "\u6797\u908a\u9109", "\u5357\u5dde\u9109", "\u4f73\u51ac\u9109", "\u7409\u7403\u9109",
                "\u8eca\u57ce\u9109", "\u6eff\u5dde\u9109", "\u678b\u5c71\u9109", "\u9727\u53f0\u9109",
                "\u746a\u5bb6\u9109", "\u6cf0\u6b66\u9109", "\u4f86\u7fa9\u9109", "\u6625\u65e5\u9109",
                "\u7345\u5b50\u9109", "\u7261\u4e39\u9109", "\u4e09\u5730\u9580\u9109"),
            "\u5b9c\u862d\u7e23" to arrayOf(getString(R.string.all), "\u5b9c\u862d\u5e02", "\u7f85\u6771\u93ae",
                "\u8607\u6fb3\u93ae", "\u982d\u57ce\u93ae", "\u7901\u6eaa\u9109", "\u58ef\u570d\u9109",
                "\u54e1\u5c71\u9109", "\u51ac\u5c71\u9109", "\u4e94\u7d50\u9109", "\u4e09\u661f\u9109",
                "\u5927\u540c\u9109", "\u5357\u6fb3\u9109"),
            "\u82b1\u84ee\u7e23" to arrayOf(getString(R.string.all), "\u82b1\u84ee\u5e02", "\u9cf3\u6797\u93ae",
                "\u7389\u91cc\u93ae", "\u65b0\u57ce\u9109", "\u5409\u5b89\u9109", "\u58fd\u8c50\u9109",
                "\u79c0\u6797\u9109", "\u5149\u5fa9\u9109", "\u8c50\u6ff1\u9109", "\u745e\u7a57\u9109",
                "\u842c\u69ae\u9109", "\u5bcc\u91cc\u9109", "\u5353\u6eaa\u9109"),
            "\u53f0\u6771\u7e23" to arrayOf(getString(R.string.all), "\u53f0\u6771\u5e02", "\u6210\u529f\u93ae",
                "\u95dc\u5c71\u93ae", "\u9577\u6ff1\u9109", "\u6d77\u7aef\u9109", "\u6c60\u4e0a\u9109",
                "\u6771\u6cb3\u9109", "\u9e7f\u91ce\u9109", "\u5ef6\u5e73\u9109", "\u5351\u5357\u9109",
                "\u91d1\u5cf0\u9109", "\u5927\u6b66\u9109", "\u9054\u4ec1\u9109", "\u7da0\u5cf6\u9109",
                "\u862d\u5dbc\u9109", "\u592a\u9ebb\u91cc\u9109"),
            "\u6f8e\u6e56\u7e23" to arrayOf(getString(R.string.all), "\u99ac\u516c\u5e02", "\u6e56\u897f\u9109",
                "\u767d\u6c99\u9109", "\u897f\u5dbc\u9109", "\u671b\u5b89\u9109", "\u4e03\u7f8e\u9109"),
            "\u91d1\u9580\u7e23" to arrayOf(getString(R.string.all), "\u91d1\u57ce\u93ae", "\u91d1\u6e56\u93ae",
                "\u91d1\u6c99\u93ae", "\u91d1\u5be7\u9109", "\u70c8\u5dbc\u9109", "\u70cf\u5775\u9109"),
            "\u9023\u6c5f\u7e23" to arrayOf(getString(R.string.all), "\u5357\u7aff\u9109", "\u5317\u7aff\u9109",
                "\u8392\u5149\u9109", "\u6771\u5f15\u9109")
        )

        return districtMap[city]
    }

    /**
     * Closes the helper dialog and shows the store tab. hasLocationPermission is still false, so
     * onMapReady falls back to the preset coordinate.
     */
    private fun openLocationSettingsFallback(){
        dismissDialogHelper()
        showStoreTab()
    }

    /**
     * Opens this app's details page in system settings, using a package: URI built from
     * packageName.
     */
    private fun openAppSettings(){
        dismissDialogHelper()
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = Uri.fromParts("package", packageName, null)
        }
        startActivity(intent)
        finish() // 強制重新啟動生命週期
    }


    /**
     * Closes the explanation dialog before the system prompt appears. The answer arrives in
     * onRequestPermissionsResult.
     */
    private fun requestLocationPermission(permission: String){
        dismissDialogHelper()
        ActivityCompat.requestPermissions(
            this, arrayOf(permission), LOCATION_REQUEST_CODE
        )
    }

//-----------------------------------------按鈕處理 <== end   ---------------------------------------------------------------------------------------------------
//--------------------------------------------------------------------------------------------------------------------------------------------------------

//-----------------------------------------藝文活動處理 <== start ---------------------------------------------------------------------------------------------------
//--------------------------------------------------------------------------------------------------------------------------------------------------------

    private fun checkLocationPermission(){
        // Before Android 6.0, location permission is granted at install, so the screen goes
        // straight to the store tab with permission set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                hasLocationPermission = true
                showStoreTab()
            } else {
                // Without a grant, an explanation dialog appears first. Its left button continues
                // without location, and its right button asks the system for fine location.
                val title = getString(R.string.permission_request_location_title)
                val message = getString(R.string.map_tips)
                showTitledTwoButtonDialog(this, R.layout.general_id_layout, title, message,
                    { openLocationSettingsFallback() },
                    { requestLocationPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) }
                )
            }
        } else {
            hasLocationPermission = true
            showStoreTab()
        }
    }

    @SuppressLint("MissingPermission") // 權限已於 checkLocationPermission() 先行檢查
    private fun setupMap(){
        // Each call asks for the map again, so onMapReady runs once per tab change and registers
        // its listeners again. The last-location request runs only with permission. Without it,
        // onMapReady queries at the preset coordinate instead.
        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(this)
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        if (hasLocationPermission) {
            fusedLocationClient.lastLocation.addOnCompleteListener { task ->
                this.onLocationResult(task)
            }
        }
        logMessage("地圖初始化")
    }

    /**
     * A failed task runs no query. So does a null location, which lastLocation returns when no fix
     * is cached. The map then stays empty until the user searches or taps the location button. A
     * fix is stored in defaultLocation, which onResume uses for reloads.
     */
    fun onLocationResult(task: Task<Location>){
        if (task.isSuccessful) {
            val location = task.result
            if (location != null) {
                logMessage("lastLocation(${location.latitude}, ${location.longitude})")
                defaultLocation = LatLng(location.latitude, location.longitude)

                // The active tab chooses which nearby query runs for the fix.
                if (isEventTab){
                    this.fetchNearbyEvents(location.latitude, location.longitude)
                }else{
                    this.fetchNearbyStores(location.latitude, location.longitude)
                }
            }
        } else {
            logMessage("取得位置失敗")
        }
    }

    @SuppressLint("MissingPermission")
    fun onClickMyLocation(): Boolean {
        // With permission, this resets the filters and queries again around the current position
        // for the active tab. Without permission, it runs the permission flow again.
        if (hasLocationPermission) {
            resetSearchFilters()
            fusedLocationClient.lastLocation.addOnCompleteListener { task ->
                this.onLocationResult(task)
            }
        } else {
            checkLocationPermission()
        }
        // Returning false lets the map also run its default action of centring the camera on the
        // user.
        return false
    }

    @SuppressLint("MissingPermission") // 權限已於 checkLocationPermission() 先行檢查
    /** GoogleMap 就緒後呼叫 */
    override fun onMapReady(map: GoogleMap) {
        // Later marker, camera and clear calls all use this map.
        googleMap = map
        // ① 套用自訂樣式
        try {
            val success = googleMap.setMapStyle(
                MapStyleOptions.loadRawResourceStyle(this, R.raw.map_light_style)
            )

            // setMapStyle returns false when the style cannot be parsed. A missing raw resource
            // throws instead and is caught below.
            if (!success) {
                logMessage("套用地圖樣式失敗")
            }else{
                logMessage("套用地圖樣式成功")
            }
        } catch (e: Resources.NotFoundException) {
            logException(e, "開啟地圖失敗")
        }

        // ② 若已取得定位權限，開啟我方位置並留出上方空間
        if (hasLocationPermission) {
            // With permission, the blue-dot layer is turned on and the padding moves the map's
            // controls 220 pixels down from the top. The first query waits for onLocationResult.
            googleMap.isMyLocationEnabled = true
            googleMap.setPadding(0, 220, 0, 0)
        }else{
            //預設位置:台北101
            googleMap.moveCamera(
                CameraUpdateFactory.newLatLngZoom(LatLng(25.034027, 121.563910), 15f)
            )
            // Without permission, the camera moves to the preset coordinate and the active tab's
            // nearby query runs there directly.
            if (isEventTab){
                this.fetchNearbyEvents(25.034027, 121.563910)
            }else{
                this.fetchNearbyStores(25.034027, 121.563910)
            }
        }

        // On the store tab, markers are drawn for whatever storeList already holds, so they
        // reappear each time this callback runs again.
        if (!isEventTab){
            showStoreMarkers(storeList)
        }

        // 標記點擊監聽
        googleMap.setOnMarkerClickListener(this)
        //InfoWindow：點擊開啟導航
        googleMap.setOnInfoWindowClickListener { marker: Marker ->
            this.openNavigation(marker)
        }
        googleMap.setOnMyLocationButtonClickListener { onClickMyLocation() }

    }

    // 標記點擊監聽
    override fun onMarkerClick(marker: Marker): Boolean {
        // Returning false keeps the map's default behaviour of showing the info window and moving
        // to the marker, on top of the selection highlight.
        this.onMarkerSelected(marker)
        return false
    }

    fun openNavigation(marker: Marker){
        // Builds a directions URL with the marker's latitude and longitude as the destination and
        // driving as the mode. ACTION_VIEW hands it to whatever app handles such links.
        startActivity(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://www.google.com/maps/dir/?api=1&destination=${marker.position.latitude},${marker.position.longitude}&travelmode=driving")
            )
        )
    }

    fun onMarkerSelected(marker: Marker){
        // Worked example: tag 23 means list position 2 (23 / 10) and remainder 3. On the event
        // tab, remainder 3 picks the red icon. On the store tab, only remainder 0 gives the store
        // icon, and any other remainder gives the gray one. A tag of 10000 is left unchanged.
        val tag = marker.tag as Int
        if (tag != 10000){
            val bitmap = if (isEventTab){
                when ((marker.tag as Int) % 10) {
                    3 -> BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_red)
                    5 -> BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_green)
                    else -> BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_orange)
                }
            }else{
                when ((marker.tag as Int) % 10) {
                    0 -> BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_store)
                    else -> BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_store_gray)
                }
            }

            // The selected marker is drawn at 149x186, against the 78x95 used for unselected
            // markers.
            val remarkerBitmap = Bitmap.createScaledBitmap(bitmap, 149, 186, false)
            //上一個
            if (selectedMarker != null){
                // Shrinks the previous selection back to 78x95, using its own tag to choose its
                // icon. Tapping the same marker again shrinks it and then enlarges it, so it stays
                // selected.
                val focusBitmap = if (isEventTab){
                    when ((selectedMarker!!.tag as Int) % 10) {
                        3 -> BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_red)
                        5 -> BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_green)
                        else -> BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_orange)
                    }
                }else{
                    when ((selectedMarker!!.tag as Int) % 10) {
                        0 -> BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_store)
                        else -> BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_store_gray)
                    }
                }

                val unselectedIcon = BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(focusBitmap, 78, 95, false))
                selectedMarker!!.setIcon(unselectedIcon)
            }

            marker.setIcon(BitmapDescriptorFactory.fromBitmap(remarkerBitmap))
            selectedMarker = marker

            //list跳到點選列
            val recyclerView = (findViewById<RecyclerView>(R.id.recycler_store_info))
            // Scrolls the list to the row at tag / 10. This matches only because marker tags and
            // list rows are built in the same order.
            recyclerView.scrollToPosition(marker.tag as Int / 10)
            logMessage("tag: ${marker.tag as Int / 10}")
        }
    }

    fun showCategoryDialog(categoryList: List<String>){
        // The items are the category names. The picked name is shown, and its id in categoryMap
        // becomes categoryId, or empty when the name has no entry.
        AlertDialog.Builder(this).apply {
            setTitle(getString(R.string.all_category))
            setItems(categoryList.toTypedArray()) { d, which ->
                d.dismiss()
                // 2️⃣ 更新選取的類別
                findViewById<TextView>(R.id.text_eventType).text = categoryList.toTypedArray()[which]
                categoryId = categoryMap[categoryList.toTypedArray()[which]] ?: ""
                logMessage("活動類別:  ${categoryList.toTypedArray()[which]}  id: ${categoryMap[categoryList.toTypedArray()[which]]}")
            }
        }.show()
    }

    /** 清除地圖上的 Marker 與列表資料 */
    private fun clearMap() {
        // selectedMarker is dropped because googleMap.clear() removes every marker, including it.
        // Only the active tab's list is emptied.
        selectedMarker = null
        googleMap.clear()
        if (isEventTab) {
            eventItems.clear()
            eventAdapter?.notifyDataSetChanged()
        } else {
            storeItems.clear()
            storeAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * 依搜尋條件分頁查詢藝文活動
     */
    fun searchEvents(page: Int, size: Int) {
        // Clears focus and hides the keyboard before searching, so the results are not covered.
        findViewById<EditText>(R.id.artEvent_key_search).clearFocus()
        val handleIm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        handleIm.hideSoftInputFromWindow(findViewById<EditText>(R.id.artStore_key_search).windowToken, 0)
        // Marks the latest event query as a filter search, so a reload in onResume repeats it
        // rather than the location query.
        searchByLocation = false

        val authorization = getPref("authorization", "")

        // The all city label is sent as empty. Rows and page come from the caller, so a reload can
        // fetch several pages' worth of rows as page 1.
        val RequestBody = EventMapSearchData(
            category = categoryId,
            effectiveDate = date,
            city = if (eventCity == getString(R.string.all)) "" else eventCity,
            keyword = keyword,
            rows = size,
            page = page
        )

        val jsonBody = Gson().toJson(RequestBody)

        // Page 1 shows the loading text. Later pages show the loader without text.
        if (page == 1){
            showLoading(this, getString(R.string.loading))
        }else{
            showLoading(this, "")
        }
        // OkHttp runs these callbacks off the UI thread, which is why the list and map work below
        // is wrapped in runOnUiThread.
        ApiRequests.shared.searchEventInfo(authorization, jsonBody, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                hideLoading()
                // Both callbacks clear isRefreshing, so a failed page load can be tried again.
                isRefreshing = false
                showMessage(getString(R.string.network_error))
                logMessage("(searchEventInfo)fail :${e.message}")
            }

            override fun onResponse(call: Call, response: Response) {
                hideLoading()
                isRefreshing = false
                if (!response.isSuccessful) {
                    showMessage(getString(R.string.response_error))
                    logMessage("(searchEventInfo)response: ${response.body?.string()}")
                } else {
                    val responBody = response.body?.string()
                    logMessage("(searchEventInfo)success response: $responBody")

                    val eventResponce = Gson()
                        .fromJson<EventMapResult>(responBody, EventMapResultType().type)

                    val msgEn = eventResponce.msgEn
                    // Uses the Chinese message when the language is CN or when no English text
                    // came back, and the English one otherwise. Only the else branch below shows
                    // it.
                    val errorMsg = if (CommonUtil.getLanguage() == "CN") eventResponce.msg else if (msgEn.isNullOrEmpty()) eventResponce.msg else msgEn

                    // 0000 processes the result, 9999 shows a generic error, 0004 and 4004 log the
                    // user out, and any other code shows the server's message.
                    when (eventResponce.code) {
                        "0000" -> {
                            //"0000" 查詢成功
                            currentPage += 1
                            // A reload asks for many rows as page 1, so its own totalPage would
                            // not reflect pageSize pages. The value from the earlier paged load is
                            // kept instead.
                            if (!isReload) { totalPage = eventResponce.result.totalPage }
                            logMessage("藝文活動地圖共${eventResponce.result.totalRecords}筆")

                            // currentPage was just incremented, so currentPage - 1 == 1 holds for
                            // a page-1 response. That case, and a reload, start the list over,
                            // while later pages append.
                            runOnUiThread { if (currentPage - 1 == 1 || isReload) { // the list that the map and the RecyclerView show changes on the UI thread only
                                eventList.clear()
                            }
                            // Each activity can have several showInfo entries, and each becomes
                            // its own event and marker. Missing coordinates become 0.0 here,
                            // unlike fetchNearbyEvents, which drops them.
                            eventResponce.result.activity?.forEach {
                                it.showInfo.forEach { info ->

                                    val pinType = when{
                                        // Favourite wins over type: favorite Y gives 2, otherwise
                                        // type 10 gives 1, and anything else gives 0.
                                        // showEventResults draws 0, 1 and 2 with the orange, red
                                        // and green icons.
                                        it.favorite == "Y" -> 2
                                        it.type == "10"-> 1
                                        else-> 0
                                    }
                                    // Builds start~end when both are present: 10:00 and 12:00 give
                                    // 10:00~12:00. With no end, only the start is kept. With no
                                    // start, the result is empty even if an end is present.
                                    var time = info.startTime ?: ""
                                    val endTime = info.endTime ?: ""
                                    if (time.isEmpty())  {
                                        time = ""
                                    }else{
                                        if (endTime.isNotEmpty()){
                                            time += "~$endTime"
                                        }
                                    }

                                    eventList.add(EventListData(
                                        id = it.uid ?: "",
                                        type = it.type,
                                        latitude = info.latitude?.toDouble() ?: 0.0,
                                        longitude = info.longitude?.toDouble() ?: 0.0,
                                        title = CommonUtil.toPlainText(it.title ?: ""),
                                        date = time,
                                        address = info.locationName ?: "",
                                        markerType = pinType
                                    ))
                                }
                            }
                                logMessage("isReload: $isReload")
                                // The camera jumps to the first event only on a page-1 response of
                                // a non-reload search with results, so loading later pages leaves
                                // the view alone.
                                if (eventResponce.result.page == 1 && !isReload && eventList.isNotEmpty()) {
                                    googleMap.moveCamera(
                                        CameraUpdateFactory.newLatLngZoom(LatLng(eventList[0].latitude, eventList[0].longitude), 15f)
                                    )
                                }
                                logMessage("currentPage: $currentPage")
                                logMessage("totalPage: $totalPage")
                                logMessage("hasMore: $hasMorePages")
                                // Worked example with totalPage 3: after page 1 currentPage is 2,
                                // and 2 < 4 keeps loading enabled. After page 3 it is 4, and 4 < 4
                                // ends it.
                                hasMorePages = currentPage < totalPage + 1
                                // clearMap empties the markers and rows, then all accumulated
                                // events are drawn again, not just the new page.
                                clearMap()
                                this@ArtEventMapActivity.showEventResults()
                                isReload = false
                            }
                        }
                        "9999" -> showMessage(getString(R.string.response_error))
                        "0004", "4004" -> logout(true)
                        else -> showMessage(errorMsg)
                    }
                }
            }
        })
    }

    /**
     * 依位置查詢附近的藝文活動
     */

    fun fetchNearbyEvents(latitude: Double, longitude: Double) {
        // Marks the latest event query as location-based, so a reload repeats it around
        // defaultLocation.
        searchByLocation = true

        val authorization = getPref("authorization", "")

        val RequestBody = TvEventMapData(
            lat = latitude.toString(),
            lon = longitude.toString(),
            range = "1"
        )

        val jsonBody = Gson().toJson(RequestBody)

        // Location queries always show the loading text and are not paged.
        showLoading(this, getString(R.string.loading))
        ApiRequests.shared.tvEventMap(authorization, jsonBody, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                hideLoading()
                showMessage(getString(R.string.network_error))
                logMessage("(tvEventMap)fail :${e.message}")
            }

            override fun onResponse(call: Call, response: Response) {
                hideLoading()
                if (!response.isSuccessful) {
                    showMessage(getString(R.string.response_error))
                    logMessage("(tvEventMap)response: ${response.body?.string()}")
                } else {
                    val responBody = response.body?.string()
                    logMessage("(tvEventMap)success response: $responBody")

                    val eventResponce = Gson()
                        .fromJson<EventMapResult>(responBody, EventMapDetailType().type)

                    val msgEn = eventResponce.msgEn
                    val errorMsg = if (CommonUtil.getLanguage() == "CN") eventResponce.msg else if (msgEn.isNullOrEmpty()) eventResponce.msg else msgEn

                    when (eventResponce.code) {
                        "0000" -> {
                            //"0000" 查詢成功
                            eventList = ArrayList()

                            var num = 0

                            eventResponce.result.activity?.forEach { activity ->
                                activity.showInfo.forEach { info ->
                                    if (!info.latitude.isNullOrEmpty() && !info.longitude.isNullOrEmpty() && info.latitude!!.toDouble() > 0.0 && info.longitude!!.toDouble() > 0.0){
                                        num += 1
                                        val pinType = when{
                                            activity.favorite == "Y" -> 2
                                            activity.type == "10"-> 1
                                            else-> 0
                                        }

                                        var time = info.startTime ?: ""
                                        val endTime = info.endTime ?: ""
                                        if (time.isEmpty())  {
                                            time = ""
                                        }else{
                                            if (endTime.isNotEmpty()){
                                                time += "~$endTime"
                                            }
                                        }
                                        eventList.add(EventListData(
                                            id = activity.uid ?: "",
                                            type = activity.type,
                                            latitude = info.latitude?.toDouble() ?: 0.0,
                                            longitude = info.longitude?.toDouble() ?: 0.0,
                                            title = CommonUtil.toPlainText(activity.title ?: ""),
                                            date = time,
                                            address = info.locationName ?: "",
                                            markerType = pinType
                                        ))
                                    }
                                }
                            }
                            logMessage("活動數量: $num")
                            runOnUiThread {
                                // Centres the camera on the queried point, not on an event, when
                                // there is something to show and this is not a reload.
                                if (!isReload && eventList.isNotEmpty()) {
                                    googleMap.moveCamera(
                                        CameraUpdateFactory.newLatLngZoom(LatLng(latitude, longitude), 15f)
                                    )
                                }
                                clearMap()
                                this@ArtEventMapActivity.showEventResults()
                                isReload = false
                            }
                        }
                        "9999" -> showMessage(getString(R.string.response_error))
                        "0004", "4004" -> logout(true)
                        else -> showMessage(errorMsg)
                    }
                }
            }
        })
    }

    fun showEventResults(){
        // Decodes each icon once and scales a copy per marker.
        val iconDiscount = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_red)
        val iconCulture = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_orange)
        val iconFavorite = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_green)

        // Marker 的 tag = 在列表中的位置 * 10 + 標記類型
        var index = eventList.size - 1
        // Walks eventList backwards, with index counting down from the last position, so each tag
        // still encodes the item's position in eventList. eventItems is reversed afterwards to
        // restore forward order. With 3 events, the last one is handled first and gets index 2.
        val reversedList = eventList.reversed()

        reversedList.forEach {
            val pos = LatLng(it.latitude, it.longitude)
            val markerType: Int
            // Maps the stored pin type to a display type and icon: 0 gives culture and orange, 1
            // gives discount and red, 2 gives favourite and green. Any other value is skipped, but
            // its index is still consumed.
            val iconBitmap = when (it.markerType) {
                0 -> {
                    markerType = EventDisplayType.SHOW_CULTURE.value
                    Bitmap.createScaledBitmap(iconCulture, 78, 95, false)
                }
                1 -> {
                    markerType = EventDisplayType.SHOW_DISCOUNT.value
                    Bitmap.createScaledBitmap(iconDiscount, 78, 95, false)
                }
                2 -> {
                    markerType = EventDisplayType.SHOW_FAVORITE.value
                    Bitmap.createScaledBitmap(iconFavorite, 78, 95, false)
                }
                else -> {
                    index -= 1
                    return@forEach
                }
            }

            val marker = googleMap.addMarker(
                MarkerOptions()
                    .position(pos)
                    .title(it.title)
                    .snippet(it.address)
                    .icon(BitmapDescriptorFactory.fromBitmap(iconBitmap))
            )!!
            // The tag is position * 10 + type value, so position 4 gives 40 plus the type.
            // onMarkerSelected recovers 4 with / 10 and the type with % 10, which works only for
            // type values 0 to 9.
            marker.tag = index * 10 + markerType
            eventItems.add(
                ArtEventMapList(
                    id = it.id,
                    type = it.type,
                    title = it.title,
                    date = it.date,
                    marker = marker
                )
            )
            index -= 1
        }

        eventItems.reverse()
        val noDataText = findViewById<TextView>(R.id.map_no_data)

        // With no events, the no-data text is shown and the list hidden. The adapter is left as it
        // was.
        if (eventItems.isEmpty()){
            noDataText.visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.recycler_store_info).visibility = View.GONE
        }else{
            noDataText.visibility = View.GONE
            findViewById<RecyclerView>(R.id.recycler_store_info).visibility = View.VISIBLE

            // The first non-empty redraw after a new search attaches the layout manager and a new
            // adapter, and adds the scroll listener that drives page loads.
            if (isFirstPage){
                isFirstPage = false
                // 3) 設定 List
                layoutManager.orientation = (LinearLayoutManager.VERTICAL) //VERTICAL
                findViewById<RecyclerView>(R.id.recycler_store_info).layoutManager = layoutManager
                eventAdapter = MapInfoAdapter2(eventItems, hasMorePages,ArtExpoItemListener(this))
                findViewById<RecyclerView>(R.id.recycler_store_info).adapter = eventAdapter

                // 4) 加入分頁 Listener
                // 註冊 Listener（若已經註冊過就不需要再加）
                findViewById<RecyclerView>(R.id.recycler_store_info).addOnScrollListener(ArtEventMapScrollListener( this ))
            }else{
                // Later redraws reuse the adapter. They update whether it shows the loading
                // footer, point it at eventItems and refresh it.
                eventAdapter!!.showFooter = hasMorePages
                eventAdapter!!.mapInfoList = eventItems
                eventAdapter!!.notifyDataSetChanged()
            }
        }
    }

    /**
     * 在 Google Map 上畫店家 Marker
     */
    fun showStoreMarkers(storeList: List<StoreListData>) {
        // Two marker icons are prepared once at 78x95: the normal store icon and the gray one.
        val bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_store)
        val redInitIcon = Bitmap.createScaledBitmap(bitmap, 78, 95, false)
        val bitmapGray = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_store_gray)
        val grayInitIcon = Bitmap.createScaledBitmap(bitmapGray, 78, 95, false)

        var i = 0

        // Sorting first gives tags, list rows and storeList a single order, so tag / 10 indexes
        // the sorted list.
        this.storeList = storeList.sortedWith(SortByIndex()).toMutableList()
        this.storeList.forEach {
            val pos = LatLng(it.latitude, it.longitude)
            // Only SHOW_RED and SHOW_GRAY get markers. Any other type is skipped, but its position
            // is still counted.
            val initIcon = if (it.markerType == EventDisplayType.SHOW_RED.value){
                redInitIcon
            }else if (it.markerType == EventDisplayType.SHOW_GRAY.value){
                grayInitIcon
            }else{
                //永遠不要進入
                i += 1
                return@forEach
            }

            val marker = googleMap.addMarker(
                MarkerOptions()
                    .position(pos)
                    .title(it.storeName)
                    .snippet(it.address)
                    .icon(BitmapDescriptorFactory.fromBitmap(initIcon))
            )!!
            // Marker 的 tag = 在列表中的位置 * 10 + 標記類型
            marker.tag = i * 10 + it.markerType
            // i advances only after the tag is set, and also for skipped entries, so every tag
            // keeps its store's position in storeList.
            i += 1
            // The store's isEfun field becomes a boolean that is true only for the exact text Y.
            storeItems.add(
                MapInfo(it.storeName, it.address, marker, it.isEfun == "Y")
            )
        }

        val noDataText = findViewById<TextView>(R.id.map_no_data)

        // With no stores, the no-data text is shown and the list hidden.
        if (storeItems.isEmpty()){
            noDataText.visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.recycler_store_info).visibility = View.GONE
        }else{
            noDataText.visibility = View.GONE
            findViewById<RecyclerView>(R.id.recycler_store_info).visibility = View.VISIBLE
            // 3) 設定 List
            val layoutManager = GridLayoutManager(this, 1)
            layoutManager.orientation = (LinearLayoutManager.VERTICAL) //VERTICAL
            findViewById<RecyclerView>(R.id.recycler_store_info).layoutManager = layoutManager
            // A new single-column grid manager and a new adapter are set on every call. When the
            // previous tab was events, they replace the event adapter on the shared RecyclerView.
            storeAdapter = MapInfoAdapter(storeItems, MarkerFocusListener(this))
            findViewById<RecyclerView>(R.id.recycler_store_info).adapter = storeAdapter
        }
    }

    fun searchStores(keywordInput: String){
        findViewById<EditText>(R.id.artStore_key_search).clearFocus()
        val handleIm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        handleIm.hideSoftInputFromWindow(findViewById<EditText>(R.id.artStore_key_search).windowToken, 0)
        // Refuses a search with no keyword, city or district. Choosing the all city with no
        // keyword is also refused, so a search needs either a keyword or a real city or district.
        if (keywordInput.isEmpty() && city.isEmpty() && district.isEmpty()){
            showMessage(getString(R.string.map_search_empty))
            return
        }
        if (city.isNotEmpty() && (city == getString(R.string.all)) && keywordInput.isEmpty()){
            showMessage(getString(R.string.all_tips))
            return
        }

        // The all labels for city and area are sent as empty values next to the keyword.
        val RequestBody = StoreMapSearchData(
            city = if (city == getString(R.string.all)) "" else city,
            area = if (district == getString(R.string.all)) "" else district,
            queryString = keywordInput
        )

        val jsonBody = Gson().toJson(RequestBody)

        showLoading(this, getString(R.string.loading))
        // This request is sent without the stored authorization, unlike the other three queries.
        ApiRequests.shared.searchStoreInfo(jsonBody, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                hideLoading()
                showMessage(getString(R.string.network_error))
                logMessage("(searchStoreInfo)fail :${e.message}")
            }

            override fun onResponse(call: Call, response: Response) {
                hideLoading()
                if (!response.isSuccessful) {
                    showMessage(getString(R.string.response_error))
                    logMessage("(searchStoreInfo)response: ${response.body?.string()}")
                } else {
                    val responBody = response.body?.string()
                    logMessage("(searchStoreInfo)success response: $responBody")

                    val eventResponce = Gson()
                        .fromJson<StoreMapSearchResult>(responBody, StoreMapSearchResultType().type)

                    val msgEn = eventResponce.msgEn
                    val errorMsg = if (CommonUtil.getLanguage() == "CN") eventResponce.msg else if (msgEn.isNullOrEmpty()) eventResponce.msg else msgEn

                    when (eventResponce.code) {
                        "0000" -> {
                            //"0000" 查詢成功
                            storeList = ArrayList()
                            val result = eventResponce.result
                            logMessage("店家數量: ${result.size}")
                            // Stores with a missing coordinate, or one not above 0.0, are dropped
                            // before mapping.
                            result.forEach { data ->
                                if ((data.latitude ?: 0.0) > 0.0  && (data.longitude ?: 0.0) > 0.0 ){
                                    // Removes every occurrence of the city and area text from the
                                    // address, then prepends both. Address XcityYareaZ becomes Z
                                    // and is rebuilt as XcityYareaZ, without a repeated prefix.
                                    var storeAddress = data.address.replace(data.city, "")
                                    storeAddress = storeAddress.replace(data.area, "")
                                    val website = data.website ?: ""
                                    val fb = data.fb ?: ""
                                    val isEfun = data.isEfun ?: ""

                                    // Every store found this way gets SHOW_RED, so all of them use
                                    // the normal store icon rather than the gray one.
                                    storeList.add(
                                        StoreListData(
                                            latitude = data.latitude!!,
                                            longitude = data.longitude!!,
                                            storeName = data.culName,
                                            address = data.city + data.area + storeAddress,
                                            website = website,
                                            fb = fb,
                                            markerType = EventDisplayType.SHOW_RED.value,
                                            isEfun = isEfun
                                        )
                                    )
                                }
                            }
                            runOnUiThread {
                                // Centres on the first returned store, since a text search has no
                                // reference point.
                                if (storeList.isNotEmpty()) {
                                    googleMap.moveCamera(
                                        CameraUpdateFactory.newLatLngZoom(LatLng(storeList[0].latitude, storeList[0].longitude), 15f)
                                    )
                                }
                                // Clears the old markers and rows, then draws the new stores.
                                // showStoreMarkers sorts them and builds a new adapter.
                                clearMap()
                                this@ArtEventMapActivity.showStoreMarkers(storeList)
                            }
                        }
                        "9999" -> showMessage(getString(R.string.response_error))
                        "0004", "4004" -> logout(true)
                        else -> showMessage(errorMsg)
                    }
                }
            }
        })
    }

    /**
     * 依位置查詢附近的店家
     */
    fun fetchNearbyStores(latitude: Double, longitude: Double) {
        // Sends the position as strings, together with the stored authorization.
        val authorization = getPref("authorization", "")

        val RequestBody = TvStoreMapData(
            latitude = latitude.toString(),
            longitude = longitude.toString()
        )

        val jsonBody = Gson().toJson(RequestBody)

        showLoading(this, getString(R.string.loading))
        ApiRequests.shared.tvStoreMap(authorization, jsonBody, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                hideLoading()
                showMessage(getString(R.string.network_error))
                logMessage("(tvStoreMap)fail :${e.message}")
            }

            override fun onResponse(call: Call, response: Response) {
                hideLoading()
                if (!response.isSuccessful) {
                    showMessage(getString(R.string.response_error))
                    logMessage("(tvStoreMap)response: ${response.body?.string()}")
                } else {
                    val responBody = response.body?.string()
                    logMessage("(tvStoreMap)success response: $responBody")

                    val eventResponce = Gson()
                        .fromJson<StoreMapSearchResult>(responBody, StoreMapSearchDetailType().type)

                    val msgEn = eventResponce.msgEn
                    val errorMsg = if (CommonUtil.getLanguage() == "CN") eventResponce.msg else if (msgEn.isNullOrEmpty()) eventResponce.msg else msgEn

                    when (eventResponce.code) {
                        "0000" -> {
                            //"0000" 查詢成功
                            storeList = ArrayList()
                            logMessage("店家數量: ${eventResponce.result.size}")
                            // Applies the same coordinate filter and address rebuild as
                            // searchStores, and also marks every store SHOW_RED.
                            eventResponce.result.forEach {
                                if ((it.latitude ?: 0.0) > 0.0  && (it.longitude ?: 0.0) > 0.0 ){
                                    var storeAddress = it.address.replace(it.city, "")
                                    storeAddress = storeAddress.replace(it.area, "")
                                    val website = it.website ?: ""
                                    val fb = it.fb ?: ""
                                    val isEfun = it.isEfun ?: ""

                                    storeList.add(
                                        StoreListData(
                                            latitude = it.latitude!!,
                                            longitude = it.longitude!!,
                                            storeName = it.culName,
                                            address = it.city + it.area + storeAddress,
                                            website = website,
                                            fb = fb,
                                            markerType = EventDisplayType.SHOW_RED.value,
                                            isEfun = isEfun
                                        )
                                    )
                                }
                            }
                            runOnUiThread {
                                // Centres on the queried point rather than on a store, and only
                                // when some store has usable coordinates.
                                if (storeList.isNotEmpty()) {
                                    googleMap.moveCamera(
                                        CameraUpdateFactory.newLatLngZoom(LatLng(latitude, longitude), 15f)
                                    )
                                }
                                clearMap()
                                this@ArtEventMapActivity.showStoreMarkers(storeList)
                            }
                        }
                        "9999" -> showMessage(getString(R.string.response_error))
                        "0004", "4004" -> logout(true)
                        else -> showMessage(errorMsg)
                    }
                }
            }
        })
    }

//    <== end<< 藝文活動地圖

}
