/*
 * Shared base for the app's screens: it holds common navigation, dialogs, stored settings, and the
 * network calls that several screens reuse. Every stored value is read and written through
 * appSecurityInfo, and the user's role comes from its "isStore" flag, so most navigation and menu
 * choices change with that one entry. The network methods build a JSON body with Gson, attach the
 * stored "authorization" value, show the loading dialog, and then, in the response, pick a server
 * message by language and branch on the result code. The helpers showLoading, showMessage and the
 * dialog builders switch to the UI thread themselves, so response handlers can call them directly.
 * onCreate must run before the removePref, clearSession and clearAppInfo helpers, because those
 * use the lateinit stores without creating them first.
 */
package com.dalverix.prec.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.Theme
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.skydoves.balloon.Balloon
import com.bumptech.glide.Glide
import com.zhpan.bannerview.utils.BannerUtils
import com.dalverix.prec.R
import com.dalverix.prec.network.dataModule.ArtEventDetailResult
import com.dalverix.prec.network.dataModule.BindingIDNData
import com.dalverix.prec.network.dataModule.FavoriteData
import com.dalverix.prec.network.dataModule.FeedbackData
import com.dalverix.prec.network.dataModule.ICultureCategoryResult
import com.dalverix.prec.network.dataModule.NetworkResult
import com.dalverix.prec.network.dataModule.ServerConfigData
import com.dalverix.prec.network.dataModule.ServerConfigResult
import com.dalverix.prec.network.dataModule.SsoResult
import com.dalverix.prec.network.dataModule.StoreActiveEventResult
import com.dalverix.prec.ui.activity.MainActivity
import com.dalverix.prec.ui.activity.ServiceTextActivity
import com.dalverix.prec.ui.activity.consumer.AccountInfoActivity
import com.dalverix.prec.ui.activity.consumer.ArtEventActivity
import com.dalverix.prec.ui.activity.consumer.ArtEventMapActivity
import com.dalverix.prec.ui.activity.consumer.ArtPassportActivity
import com.dalverix.prec.ui.activity.consumer.ConsumerMessageActivity
import com.dalverix.prec.ui.activity.consumer.CouponSelectActivity
import com.dalverix.prec.ui.activity.consumer.FavoriteActivity
import com.dalverix.prec.ui.activity.store.SelectUseItemActivity
import com.dalverix.prec.ui.activity.store.StoreAccountInfoActivity
import com.dalverix.prec.ui.activity.store.StoreIncomeActivity
import com.dalverix.prec.ui.activity.store.StoreMessageActivity
import com.zhpan.bannerview.BannerViewPager
import app.config.AppConfig
import app.adapter.ArtBannerListData
import app.adapter.ArtBannerListHolder
import app.api.ApiRequests
import app.common.core.callback.DismissDialogListener
import app.callback.NetworkCallback
import app.callback.NextAccountCallback
import app.callback.SsoCallback
import app.config.model.AppInfo
import app.config.model.AppSecurityInfo
import app.config.model.CommonUtil
import app.config.model.DateUtil
import app.config.model.CouponDialog
import app.config.model.Logger
import app.config.model.MessageDialog
import app.config.model.OrientationUtil
import app.config.model.PartyType
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicReference
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject

/**
 * Open so each screen can extend it; subclasses get the stores, dialogs and request helpers below.
 */
open class BaseActivity : AppCompatActivity() {
    /**
     * Set in onCreate and cleared together with appSecurityInfo by clearSession.
     */
    lateinit var appInfo: AppInfo
    /**
     * Backing store for every getPref/savePref helper; created in onCreate, or earlier on demand
     * by getAppSecurityInfoOrCreate.
     */
    lateinit var appSecurityInfo: AppSecurityInfo
    var retryCount = 0
    var currentState: String = "0"
    /**
     * One field shared by the menu dialog and the personal-info dialog, so dismissMenuDialog
     * closes whichever of the two was built last.
     */
    var dialog: AlertDialog? = null
    /**
     * Set only by initBanner; stays null until that runs or when the layout has no banner view.
     */
    var bannerPager: BannerViewPager<ArtBannerListData>? = null
        private set
    /**
     * Items for the banner; the page-click handler in initBanner reads this same list by position,
     * so it must stay in step with what the pager shows.
     */
    val bannerItems = mutableListOf<ArtBannerListData>()
    /**
     * Owns the custom and two-button dialogs; dismissDialog closes only the dialog held here, not
     * the menu dialog field.
     */
    val dialogHelper = CouponDialog()
    var unusedValue: String = ""

    /**
     * On API 26 and above, a translucent or floating activity ignores the requested orientation
     * and only logs it; other activities pass the request through.
     */
    override fun setRequestedOrientation(requestedOrientation: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && OrientationUtil.isTranslucentOrFloating(this)) {
            logMessage("api 26 全屏横竖屏切换 crash")
        } else {
            super.setRequestedOrientation(requestedOrientation)
        }
    }

    /**
     * On API 26 and above, a translucent or floating activity has its stored screenOrientation
     * cleared to UNSPECIFIED by reflection before super.onCreate runs. Android 8.0 rejects a fixed
     * orientation on such activities while it creates them. A failed reflection is printed and
     * creation carries on.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        /** 8.0橫向bug處理 */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && OrientationUtil.isTranslucentOrFloating(this)) {
            try {
                val field = Activity::class.java.getDeclaredField("mActivityInfo")
                field.isAccessible = true
                val activityInfo = field[this] as ActivityInfo
                activityInfo.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                // Access is closed again once the single field write is done.
                field.isAccessible = false
            } catch (e: Exception) {
                e.printStackTrace()
            }
            logMessage("api 26 全屏横竖屏切换 crash")
        }
        // The stores are created only after super.onCreate, so nothing before this point may call
        // the helpers that skip getAppSecurityInfoOrCreate.
        super.onCreate(savedInstanceState)
        appInfo = AppInfo(this)
        appSecurityInfo = AppSecurityInfo(this)
        // Takes one fixed frame from the current thread's stack and appends its file name and line
        // number to the creation log, so logs show where onCreate was reached from.
        val caller = Thread.currentThread().stackTrace[3]
        val className = caller.fileName
        val lineNumber = caller.lineNumber
        val stackTrace = " ($className:$lineNumber)"
        logMessage(javaClass.simpleName + " onCreate" + stackTrace)

        // Crashlytics is tagged with the stored user id, or "000" when none is saved, so crashes
        // before login share that id.
        val userId = getPref("userId", "000")
        FirebaseCrashlytics.getInstance().setUserId(userId)
    }

    override fun onDestroy() {
        super.onDestroy()
        dismissDialog()
        hideLoading()
    }

    /**
     * Each time the screen comes back, any open soft keyboard is hidden, but only when a focused
     * view still has a window token to hide it from.
     */
    override fun onResume() {
        super.onResume()
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if (imm.isActive) {
            if (currentFocus != null && currentFocus!!.windowToken != null) {
                imm.hideSoftInputFromWindow(currentFocus!!.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
            }
        }
    }

    /** 重新啟動當前activity */
    fun restart() {
        // Finishes first and then starts the same launching intent, so the screen is rebuilt with
        // its original extras.
        finish()
        startActivity(intent)
    }

    /**
     * The navigation helpers below set CLEAR_TOP so an existing copy of the target is brought
     * forward and the screens above it are closed; startActivityAndFinish then closes the current
     * screen as well.
     */
    fun openArtEvent() {
        val intent = Intent(this, ArtEventActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivityAndFinish(intent)
    }

    fun openMuseumShops() {
        // Opens the shops page in whatever app handles ACTION_VIEW for the link, outside this app.
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse("https://portal.example/MuseumDay/shops.html")
        startActivity(intent)
    }

    /** 我的最愛 */
    fun openFavorites() {
        val intent = Intent(this, FavoriteActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivityAndFinish(intent)
    }

    /** 首頁 角色進入點 */
    fun openHomeForRole() {
        if (getPref("isStore", "N") == "Y") {
            val intent = Intent(this, StoreIncomeActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivityAndFinish(intent)
        } else {
            val intent = Intent(this, FavoriteActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivityAndFinish(intent)
        }
    }

    fun openArtEventMap() {
        val intent = Intent(this, ArtEventMapActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivityAndFinish(intent)
    }

    /**
     * For consumers the message screen opens on top and the current screen stays in the back
     * stack; for stores the current screen is finished.
     */
    fun openMessages() {
        if (getUserRole() == PartyType.CONSUMER) {
            val intent = Intent(this, ConsumerMessageActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivityAnimated(intent)
        } else {
            val intent = Intent(this, StoreMessageActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivityAndFinish(intent)
        }
    }

    fun openCouponOrItem() {
        if (getUserRole() == PartyType.CONSUMER) {
            val intent = Intent(this, CouponSelectActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivityAndFinish(intent)
        } else {
            val intent = Intent(this, SelectUseItemActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivityAndFinish(intent)
        }
    }

    fun openStoreIncome() {
        val intent = Intent(this, StoreIncomeActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivityAndFinish(intent)
    }

    fun openPassportOrAccount() {
        if (getUserRole() == PartyType.CONSUMER) {
            val intent = Intent(this, ArtPassportActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivityAndFinish(intent)
        } else {
            val intent = Intent(this, StoreAccountInfoActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivityAndFinish(intent)
        }
    }

    /**
     * Only the exact value "Y" gives STORE; "N", a missing key or any other text gives CONSUMER.
     */
    fun getUserRole(): PartyType {
        val isStore = getPref("isStore", "N")
        val role = if (isStore == "Y") PartyType.STORE else PartyType.CONSUMER
        return role
    }

    /**
     * Builds and shows the side menu. Any menu dialog that is still showing is dismissed, and a
     * new one replaces it in the shared dialog field, so the close button and every item, which
     * all call dismissMenuDialog, close this new instance.
     */
    fun showMenuDialog() {
        if (dialog == null) {
            dialog = AlertDialog.Builder(this, 2131755232).create()
        } else if (dialog!!.isShowing) {
            dialog!!.dismiss()
        }
        dialog = AlertDialog.Builder(this, 2131755232).create()
        dialog?.window?.setWindowAnimations(2131755729)
        val customView = LayoutInflater.from(this).inflate(2131427496, null)
        val layout = customView.findViewById<LinearLayout>(R.id.linearLayout_main)
        customView.isClickable = true

        // Alpha 230 out of 255 gives a panel about 90 percent opaque; the same color is used by
        // the ID-binding and personal-info dialogs.
        val alpha = 230
        val red = 0x00
        val green = 0x26
        val blue = 0x66
        layout.setBackgroundColor(Color.argb(alpha, red, green, blue))
        // Zero spacing lets the custom view fill the dialog window, whose own background is made
        // transparent below so only the tinted panel shows.
        dialog?.setView(customView, 0, 0, 0, 0)
        // Tapping outside leaves the menu open, while the back key still closes it.
        dialog?.setCanceledOnTouchOutside(false)
        dialog?.setCancelable(true)
        dialog?.window?.setDimAmount(0.7f)
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val versionTextView = layout.findViewById<TextView>(R.id.textView_version)
        versionTextView.text = "v2.2.15"
        val btnClose = layout.findViewById<View>(R.id.btn_close)
        btnClose.setOnClickListener { dismissMenuDialog(this) }
        val btnIdBind = layout.findViewById<View>(R.id.btn_idbind)
        // The ID-binding entry is always hidden in this menu.
        btnIdBind.visibility = View.GONE
        val btnSso = layout.findViewById<View>(R.id.btn_sso)
        val isStore = getPref("isStore", "N")
        // The SSO entry is shown only to store accounts while isDateChecked is false; otherwise it
        // is hidden.
        if (isStore == "Y" && !isDateChecked()) {
            btnSso.setOnClickListener {
                dismissMenuDialog(this)
                val authorization = getPref("authorization", "")
                val contentLoading = getString(R.string.loading)
                showLoading(this, contentLoading)
                // The result is handled by SsoCallback, which receives this activity.
                ApiRequests.requestSsoPortal(authorization, SsoCallback(this))
            }
        } else {
            btnSso.visibility = View.GONE
        }
        val btnStoreService = layout.findViewById<View>(R.id.btn_service_staff)
        btnStoreService.setOnClickListener {
            dismissMenuDialog(this)
            val intent = Intent(this, ServiceTextActivity::class.java)
            intent.putExtra("infoUrl", "https://service.example/promote_s/public/store")
            startActivityAnimated(intent)
        }
        val btnPromoteService = layout.findViewById<View>(R.id.btn_service_promote)
        btnPromoteService.setOnClickListener {
            dismissMenuDialog(this)
            val intent = Intent(this, ServiceTextActivity::class.java)
            intent.putExtra("infoUrl", "https://portal.example/promote_u/")
            startActivityAnimated(intent)
        }
        val btnAccount = layout.findViewById<View>(R.id.btn_account)
        // Store accounts get no account-info entry; consumers get one that opens
        // AccountInfoActivity on top of the current screen.
        if (getUserRole() == PartyType.STORE) {
            btnAccount.visibility = View.GONE
        } else {
            btnAccount.setOnClickListener {
                dismissMenuDialog(this)
                startActivityAnimated(Intent(this, AccountInfoActivity::class.java))
            }
        }
        val btnCall = layout.findViewById<View>(R.id.btn_call)
        btnCall.setOnClickListener {
            dismissMenuDialog(this)
            try {
                // ACTION_DIAL only fills in the number in the dialer; the user still places the
                // call. A failure to start the dialer is reported to Crashlytics through
                // logException.
                val intent = Intent(Intent.ACTION_DIAL)
                intent.data = Uri.parse("tel:0200000000")
                startActivity(intent)
            } catch (e: Exception) {
                logException(e, "電話客服 跳轉失敗")
            }
        }
        val btnCustomerService = layout.findViewById<View>(R.id.btn_customer_service)
        btnCustomerService.setOnClickListener {
            dismissMenuDialog(this)
            val intent = Intent(this, ServiceTextActivity::class.java)
            intent.putExtra("infoUrl", "https://portal.example/promote_s/customerservice")
            startActivityAnimated(intent)
        }
        val btnService = layout.findViewById<View>(R.id.btn_service)
        btnService.setOnClickListener {
            dismissMenuDialog(this)
            // Started without an infoUrl extra and without the no-move transition, unlike the
            // other service entries.
            startActivity(Intent(this, ServiceTextActivity::class.java))
        }
        val btnLogout = layout.findViewById<View>(R.id.btn_logout)
        btnLogout.setOnClickListener {
            dismissMenuDialog(this)
            showLogoutDialog()
        }
        dialog?.show()
    }

    /**
     * Explains that adding a favorite failed and offers a button to account info. It returns early
     * while finishing, and the dialog cannot be cancelled, so only the close text or the send
     * button dismiss it.
     */
    fun showFavoriteFailDialog() {
        if (isFinishing) return
        val customView = LayoutInflater.from(this).inflate(2131427471, null)
        val mBuilder = AlertDialog.Builder(this).setView(customView)
        mBuilder.setCancelable(false)
        val dialog = mBuilder.show()
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val notice = customView.findViewById<TextView>(R.id.discount_remind_content)
        val noticeText = getString(R.string.add_favorite_fail_expo_content_text)
        // The string resource is turned into styled text by CommonUtil.toSpanned before display.
        notice.text = CommonUtil.toSpanned(noticeText)
        val sendButton = customView.findViewById<Button>(R.id.btn_send)
        sendButton.text = getString(2131689692)
        val btnClose = customView.findViewById<TextView>(R.id.close)
        btnClose.setOnClickListener { dialog.dismiss() }
        // The dialog closes before the account screen starts, so it does not stay over the new
        // screen.
        sendButton.setOnClickListener {
            dialog.dismiss()
            val intent by lazy { Intent(this, AccountInfoActivity::class.java) }
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
        }
    }

    /** 確認登出對話框 */
    fun showLogoutDialog() {
        val content = getString(R.string.logout_tips)
        showTwoButtonDialog(
            this, 2131427485, content,
            View.OnClickListener { dismissDialog() },
            View.OnClickListener { logout(false) }
        )
    }

    /** 登出API */
    fun logout(isSaved: Boolean) {
        val authorization = getPref("authorization", "")
        val contentLoading = getString(R.string.loading)
        showLoading(this, contentLoading)
        ApiRequests.logout(authorization, object : Callback {
            // A transport failure leaves the session untouched and only shows the network error.
            override fun onFailure(call: Call, e: IOException) {
                hideLoading()
                val contentNetworkError = getString(R.string.network_error)
                showMessage(contentNetworkError)
                logMessage("(logout)fail :${e.message}")
            }

            override fun onResponse(call: Call, response: Response) {
                hideLoading()
                if (!response.isSuccessful) {
                    val contentResponseError = getString(R.string.response_error)
                    showMessage(contentResponseError)
                    // The body can be read once, so each branch reads it only once, here for the
                    // log.
                    logMessage("(logout)response: ${response.body?.string()}")
                } else {
                    val result = response.body?.string()
                    logMessage("(logout)success response: $result")
                    val networkResult = Gson().fromJson<NetworkResult>(result, NetworkResultTypeE().type)
                    // Message choice used by every request handler here: language "CN" always uses
                    // msg; any other language uses msgEn, falling back to msg when msgEn is null
                    // or empty.
                    val msg = if (CommonUtil.languageCode == "CN") {
                        networkResult.msg
                    } else {
                        if (networkResult.msgEn.isNullOrEmpty()) {
                            networkResult.msg
                        } else {
                            networkResult.msgEn
                        }
                    }
                    // "0000" resets local state and returns to MainActivity on the UI thread;
                    // "9999" shows the generic response error; any other code shows the server
                    // message and leaves the session as it was.
                    when (networkResult.code) {
                        "0000" -> runOnUiThread { resetAndGoToMain(isSaved) }
                        "9999" -> showMessage(getString(R.string.response_error))
                        else -> showMessage(msg)
                    }
                }
            }
        })
    }

    /** 重設並回到 MainActivity */
    fun resetAndGoToMain(isSaved: Boolean) {
        AppConfig.apiPath = "promote"
        val isSecurity = getPref("isSecurity", "N") == "Y"
        val account = getPref("userAccount", "")
        val users = getPref("loginRecord", "")
        val messageCount = getPref("messageTotalCount", "-1")
        val messageNextTotalCount = getPref("messageNextTotalCount", "-1")
        val messageAccount = getPref("messageAccount", "")
        val isStore = getPref("isStore", "N")
        val rememberMe = getPrefOrDefault("rememberMe", "N") == "Y"
        val password = getSavedPassword()
        clearSession()
        // With isSaved the account name and role are kept even when "rememberMe" is off.
        if (isSaved) {
            savePrefString("userAccount", account)
            savePrefString("isStore", isStore)
        }
        // The "isSecurity" flag is written back only when it was "Y"; otherwise it stays cleared.
        if (isSecurity) {
            savePrefString("isSecurity", "Y")
        }
        // With "rememberMe" set to "Y", account, role and saved password are all restored;
        // otherwise the password is overwritten with an empty string. For example, rememberMe "N"
        // with isSaved true keeps the account name but no password.
        if (rememberMe) {
            savePrefString("userAccount", account)
            savePrefString("isStore", isStore)
            savePrefValue("rememberMe", "Y")
            saveUserPassword(password)
        } else {
            savePrefValue("rememberMe", "N")
            saveUserPassword("")
        }
        // Login record and message counters are always kept, whichever flags were set.
        savePrefString("loginRecord", users)
        savePrefString("messageTotalCount", messageCount)
        savePrefString("messageNextTotalCount", messageNextTotalCount)
        savePrefString("messageAccount", messageAccount)
        // Drops this device from the "gofunStore" messaging topic.
        FirebaseMessaging.getInstance().unsubscribeFromTopic("gofunStore")
        Glide.get(this).clearMemory()
        val intent = Intent(this, MainActivity::class.java)
        // NEW_TASK with CLEAR_TASK leaves MainActivity as the only activity, so Back cannot return
        // to a logged-in screen.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }

    /**
     * Does nothing while the activity is finishing; otherwise shows the shared loading dialog on
     * the UI thread, attached to the given context.
     */
    fun showLoading(context: Context, message: String) {
        if (isFinishing) return
        runOnUiThread { MessageDialog.showMessageDialog(context, message) }
    }

    /**
     * Asks the server for an SSO value with the stored authorization and, on "0000", appends the
     * returned data to the fixed service path and opens it in ServiceTextActivity. Other codes and
     * HTTP errors show the generic response error.
     */
    fun loginWithSso() {
        val authorization = getPref("authorization", "")
        val contentLoading = getString(R.string.loading)
        showLoading(this, contentLoading)
        ApiRequests.requestSsoPortal(authorization, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                hideLoading()
                val contentNetworkError = getString(R.string.network_error)
                showMessage(contentNetworkError)
                logMessage("(sso)fail :${e.message}")
            }

            override fun onResponse(call: Call, response: Response) {
                hideLoading()
                if (!response.isSuccessful) {
                    val contentResponseError = getString(R.string.response_error)
                    showMessage(contentResponseError)
                    logMessage("(sso)response: ${response.body?.string()}")
                } else {
                    val result = response.body?.string()
                    logMessage("(sso)success response: $result")
                    val networkResult = Gson().fromJson<SsoResult>(result, SsoResultType().type)
                    when (networkResult.code) {
                        "0000" -> {
                            val infoUrl = "https://service.example/promote_s/s/st03/${networkResult.data}"
                            logMessage("url: $infoUrl")
                            openServiceText(infoUrl)
                        }
                        else -> {
                            val contentResponseError = getString(R.string.response_error)
                            showMessage(contentResponseError)
                        }
                    }
                }
            }
        })
    }

    /** 設定首頁輪播 */
    fun initBanner() {
        // When the layout has no view with this id, the pager stays null and nothing else here
        // runs.
        bannerPager = findViewById(2131231114)
        bannerPager?.let { pager ->
            pager.setScrollDuration(600)
            pager.setOffScreenPageLimit(2)
            pager.setLifecycleRegistry(lifecycle)
            pager.setInterval(3000)
            pager.setIndicatorGravity(0)
            pager.setIndicatorSliderRadius(pager.resources.getDimensionPixelSize(2131100019))
            // Keeps parent views from taking the touch on the first down event, so horizontal
            // swipes reach the banner.
            pager.disallowParentInterceptDownEvent(true)
            pager.setIndicatorStyle(0)
            pager.setIndicatorSlideMode(0)
            val margin = BannerUtils.dp2px(10.0f)
            pager.setIndicatorMargin(margin, 0, margin, 0)
            pager.setIndicatorSliderColor(pager.resources.getColor(2131034226), pager.resources.getColor(2131034149))
            pager.setAdapter(ArtBannerListHolder())
            // Clicks open the item's link only when the position is inside bannerItems; for an
            // empty list or a stale index nothing happens.
            pager.setOnPageClickListener { _, position ->
                if (bannerItems.size > 0 && position < bannerItems.size) {
                    val data: ArtBannerListData? = bannerItems[position]
                    if (data != null) {
                        openUrl(data.open_url)
                    }
                }
            }
            // Called last, after all settings and the adapter are in place.
            pager.create()
        }
    }

    /**
     * Shows up to three history entries in a balloon above the anchor. Entries past the third are
     * ignored, and an empty entry leaves its text view with the visibility the layout gives it.
     * For example, ["a", "", "c"] fills the first and third slots only.
     */
    fun showHistoryBalloon(context: Context, historyList: List<String>, anchor: View) {
        //使用LayoutInflater來獲取自定義的佈局
        val inflater = LayoutInflater.from(context)
        val balloonLayout = inflater?.inflate(2131427427, null)
        val text1: TextView? = balloonLayout?.findViewById(R.id.text_1)
        val text2: TextView? = balloonLayout?.findViewById(R.id.text_2)
        val text3: TextView? = balloonLayout?.findViewById(R.id.text_3)
        historyList.forEachIndexed { index, item ->
            when (index) {
                0 -> {
                    if (!TextUtils.isEmpty(item)) {
                        text1?.text = item
                        text1?.visibility = View.VISIBLE
                    }
                }
                1 -> {
                    if (!TextUtils.isEmpty(item)) {
                        text2?.text = item
                        text2?.visibility = View.VISIBLE
                    }
                }
                2 -> {
                    if (!TextUtils.isEmpty(item)) {
                        text3?.text = item
                        text3?.visibility = View.VISIBLE
                    }
                }
            }
        }
        // 创建 Balloon.Builder 实例
        val builder = Balloon.Builder(context)
        builder.setArrowSize(10)
        // The layout is inflated from a resource and is expected to be non-null here; a null would
        // throw at this point.
        builder.layout = balloonLayout!!
        builder.setWidth(Int.MIN_VALUE)
        builder.setCornerRadius(10.0f)
        builder.backgroundColor = ContextCompat.getColor(context, 2131034142)
        builder.lifecycleOwner = builder.lifecycleOwner
        // 创建 Balloon 实例
        val balloon = Balloon(context, builder)
        // Shown above the anchor with no offset.
        balloon.showAlignTop(anchor, 0, 0)
    }

    /**
     * Asks for a national ID and a health-card number and binds them through the API. The ID field
     * is prefilled with idNo, and callback runs only after NetworkCallback reports a successful
     * bind, after the dialog is dismissed.
     */
    fun showIdBindingDialog(idNo: String, callback: () -> Unit) {
        val dialog = AlertDialog.Builder(this, 2131755232).create()
        // 供輸入監聽器共用的狀態
        val textState = AtomicReference<String?>()
        val customView = LayoutInflater.from(this).inflate(2131427483, null)
        val layout = customView.findViewById<LinearLayout>(R.id.linearLayout_main)
        customView.isClickable = true
        val alpha = 230
        val red = 0x00
        val green = 0x26
        val blue = 0x66
        layout.setBackgroundColor(Color.argb(alpha, red, green, blue))
        dialog?.setView(customView, 0, 0, 0, 0)
        dialog?.setCanceledOnTouchOutside(false)
        dialog?.setCancelable(true)
        dialog?.window?.setDimAmount(0.7f)
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val msgText = layout.findViewById<TextView>(R.id.textView_msg)
        // The hint text changes once isDateChecked turns true.
        if (!isDateChecked()) {
            msgText.text = CommonUtil.toSpanned(getString(R.string.id_binding_hint))
        } else {
            msgText.text = CommonUtil.toSpanned(getString(R.string.id_binding_hint_0501))
        }
        val etIdCard = layout.findViewById<EditText>(R.id.editText_idCard)
        val etNationalHealthIdCard = layout.findViewById<EditText>(R.id.editText_health)
        etIdCard.setText(idNo)
        val btnCancel = layout.findViewById<View>(R.id.btn_cancel)
        // Cancel only closes this local dialog; it does not touch the shared dialog field.
        btnCancel.setOnClickListener(DismissDialogListener(dialog))
        val btnConfirm = layout.findViewById<View>(R.id.btn_confirm)
        btnConfirm.setOnClickListener {
            val idCard = etIdCard.text.toString().trim()
            val nationalHealthIdCard = etNationalHealthIdCard.text.toString().trim()
            // Dashes are removed before the length check. For example, "1234-5678-9012" becomes
            // "123456789012", whose 12 characters pass.
            val realIdCard = nationalHealthIdCard.replace("-", "")
            // An ID that CommonUtil.isValidNationalId rejects stops here with the binding error,
            // before the health card is checked.
            if (!CommonUtil.isValidNationalId(idCard)) {
                val msg = "證件號碼格式錯誤"
                logMessage(msg)
                showMessage(getString(R.string.idCard_binding_error))
                return@setOnClickListener
            }
            // A cleaned health-card number of at least 12 characters sends the request; anything
            // shorter, empty included, falls through to the card error below.
            if (realIdCard.isNotEmpty() && realIdCard.length >= 12) {
                val onBound = {
                    dismissAlertDialog(dialog)
                    callback()
                }
                logMessage("idCard: $idCard")
                logMessage("NHICard: $realIdCard")
                val authorization = getPref("authorization", "")
                val bindingIDNData = BindingIDNData(idCard, realIdCard)
                val jsonData = Gson().toJson(bindingIDNData)
                val contentLoading = getString(R.string.loading)
                showLoading(this, contentLoading)
                ApiRequests.bindingIdn(authorization, jsonData, NetworkCallback(this, onBound))
                return@setOnClickListener
            }
            val msg = "健保卡號錯誤"
            logMessage(msg)
            showMessage(getString(R.string.idCard_binding_error))
        }
        etNationalHealthIdCard.addTextChangedListener(
            DashGroupingTextWatcher(
                textState,
                this, etNationalHealthIdCard
            )
        )
        dialog?.show()
    }

    /**
     * Stores the date as yyyy-MM-dd in GMT+08, so the day follows that zone and not the device's.
     * An instant at 17:00 UTC is already the next calendar day in GMT+08.
     */
    fun saveServerDate(serverDate: Date) {
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        dateFormat.timeZone = TimeZone.getTimeZone("GMT+08")
        val formattedDate = dateFormat.format(serverDate)
        AppConfig.currentDate = formattedDate
    }

    /** 是否已過公布日期 */
    fun isDateChecked(): Boolean {
        // Returns whatever DateUtil.isPastBlockDate reports for AppConfig.cutoffDate read with the
        // yyyy-MM-dd pattern; the menu and the ID-binding dialog use it to switch content.
        val announceDate = AppConfig.cutoffDate
        val checkAfter = DateUtil.isPastBlockDate(announceDate, "yyyy-MM-dd")
        return checkAfter
    }

    fun setThemeImage(switchOn: Drawable?, switchOff: Drawable?, view: ImageView) {
        // Language "CN" gets the first drawable; every other language gets the second.
        if (CommonUtil.languageCode == "CN") {
            view.setImageDrawable(switchOn)
        } else {
            view.setImageDrawable(switchOff)
        }
    }

    /**
     * 個人資訊確認對話框顯示功能
     * @param callback 確認後執行的 lambda 函式
     */
    fun showPersonalInfoDialog(name: String?, idCard: String?, birthday: String, livaArea: String, cellularNumber: String?, callback: () -> Unit) {
        if (dialog == null) {
            dialog = AlertDialog.Builder(this, 2131755232).create()
        } else if (dialog!!.isShowing) {
            dialog!!.dismiss()
        }
        dialog = AlertDialog.Builder(this, 2131755232).create()
        // 載入個資確認對話框的 XML 佈局
        val customView = LayoutInflater.from(this).inflate(2131427484, null)
        val layout = customView.findViewById<LinearLayout>(R.id.linearLayout_main)
        customView.isClickable = true
        layout.setBackgroundColor(Color.argb(230, 0x00, 0x26, 0x66)) // 設定背景顏色
        dialog?.apply {
            setView(customView, 0, 0, 0, 0)
            setCanceledOnTouchOutside(false)
            setCancelable(true)
            window?.setDimAmount(0.7f)
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }

        // 取得佈局中的元件
        val tvName = layout.findViewById<TextView>(R.id.textView_name)
        val tvIdCard = layout.findViewById<TextView>(R.id.textView_idCard)
        val tvBirthday = layout.findViewById<TextView>(R.id.textView_birthday)
        val tvAddress = layout.findViewById<TextView>(R.id.textView_address)
        val tvPhone = layout.findViewById<TextView>(R.id.textView_phone_number)
        val btnCancel = layout.findViewById<View>(R.id.btn_cancel)
        val btnConfirm = layout.findViewById<View>(R.id.btn_confirm)
        if (name.isNullOrEmpty()) {
            layout.findViewById<View>(R.id.layout_name).visibility = View.GONE
        } else {
            tvName.text = name
        }
        if (idCard.isNullOrEmpty()) {
            layout.findViewById<View>(R.id.layout_idCard).visibility = View.GONE
        } else {
            tvIdCard.text = idCard
        }
        tvBirthday.text = birthday
        tvAddress.text = livaArea
        if (cellularNumber.isNullOrEmpty()) {
            layout.findViewById<View>(R.id.layout_cellularNumber).visibility = View.GONE
        } else {
            tvPhone.text = cellularNumber
        }
        // 設定取消按鈕的點擊事件，關閉對話框
        btnCancel.setOnClickListener { dismissMenuDialog(this) }
        // 設定確認按鈕的點擊事件，關閉對話框並執行 callback
        btnConfirm.setOnClickListener {
            dismissMenuDialog(this)
            callback()
        }
        // 顯示對話框
        dialog?.show()
    }

    /**
     * Each accessor first makes sure the store exists, so it also works before onCreate has run.
     */
    fun getPref(key: String, default: String): String {
        getAppSecurityInfoOrCreate()
        return appSecurityInfo.getString(key, default)
    }

    /**
     * The password is kept under the fixed key "userPwd"; resetAndGoToMain writes it back or
     * blanks it.
     */
    fun saveUserPassword(password: String) {
        getAppSecurityInfoOrCreate()
        appSecurityInfo.putString("userPwd", password)
    }

    fun getSavedPassword(): String {
        getAppSecurityInfoOrCreate()
        return appSecurityInfo.getString("userPwd", "")
    }

    /**
     * A missing key reads as 0.
     */
    fun getPrefLong(key: String): Long {
        getAppSecurityInfoOrCreate()
        return appSecurityInfo.getLong(key, 0L)
    }

    /**
     * Reads from the same store with the same defaulting as getPref.
     */
    fun getPrefOrDefault(key: String, default: String): String {
        getAppSecurityInfoOrCreate()
        return appSecurityInfo.getString(key, default)
    }

    fun savePrefValue(key: String, value: String) {
        getAppSecurityInfoOrCreate()
        appSecurityInfo.putString(key, value)
    }

    fun savePrefLong(key: String, value: Long) {
        getAppSecurityInfoOrCreate()
        appSecurityInfo.putLong(key, value)
    }

    fun savePrefString(key: String, value: String) {
        getAppSecurityInfoOrCreate()
        appSecurityInfo.putString(key, value)
    }

    /** 檢查是否登入 */
    fun isLoggedIn(): Boolean {
        return getPref("authorization", "").isNotEmpty()
    }

    /**
     * Uses appSecurityInfo directly, so it needs onCreate to have run first.
     */
    fun removePref(key: String) {
        appSecurityInfo.remove(key)
    }

    /**
     * Wipes both stores; callers that need values to survive must read them before this, as
     * resetAndGoToMain does.
     */
    fun clearSession() {
        appInfo.clear()
        appSecurityInfo.clearAll()
    }

    /**
     * Creates the store only once; later calls see it initialized and reuse it.
     */
    private fun getAppSecurityInfoOrCreate() {
        if (!this::appSecurityInfo.isInitialized) {
            appSecurityInfo = AppSecurityInfo(this)
        }
    }

    fun clearAppInfo() {
        appInfo.clear()
    }

    fun logMessage(message: String) {
        Logger.logInfo(message)
    }

    fun printLog(message: String) {
        logMessage(message)
    }

    /**
     * Switches to the UI thread, so it can be called from network callbacks; open so subclasses
     * can override it.
     */
    open fun showToast(text: String) {
        runOnUiThread { Toast.makeText(this, text, Toast.LENGTH_SHORT).show() }
    }

    /**
     * JvmName is needed because this property's default JVM getter would share the name and
     * signature of the getUserRole function.
     */
    val userRole: PartyType
        @JvmName("userRoleValue") get() = getUserRole()

    /**
     * FLAG_SECURE blocks screenshots and screen recording of this window and blanks it in the
     * recent-apps view until clearSecureFlag removes it.
     */
    fun setSecureFlag() {
        window.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
        )
    }

    /** 清除防止截圖 */
    fun clearSecureFlag() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }

    /** 依訊息數量顯示標記 */
    fun updateMessageBadge(textView: TextView) {
        val count = getPref("messageCount", "-1").toInt()
        if (count != -1) {
            if (count != 0) {
                textView.visibility = View.VISIBLE
                textView.text = count.toString()
                // Store accounts get a different badge background and text color; consumers keep
                // the layout's style.
                if (getUserRole() == PartyType.STORE) {
                    textView.background = ContextCompat.getDrawable(this, 2131165356)
                    textView.setTextColor(ContextCompat.getColor(this, 2131034141))
                }
            } else {
                textView.visibility = View.GONE
            }
        } else {
            textView.visibility = View.VISIBLE
            textView.text = "N"
            if (getUserRole() == PartyType.STORE) {
                textView.background = ContextCompat.getDrawable(this, 2131165357)
                textView.setTextColor(ContextCompat.getColor(this, 2131034707))
            } else {
                textView.visibility = View.GONE
            }
        }
    }

    /** 刪除提示框 */
    fun dismissDialog() {
        val dialog = dialogHelper.dialog
        if (dialog != null && dialog.isShowing) {
            dialog.dismiss()
        }
    }

    fun dismissDialogHelper() {
        dismissDialog()
    }

    /**
     * Changes the window's current attributes object; per WindowManager.LayoutParams the value is
     * 0 to 1, and a negative value means the system default.
     */
    fun setScreenBrightness(brightness: Float) {
        window.attributes.screenBrightness = brightness
    }

    fun ignoreInt(i: Int) {}

    /**
     * While the activity is finishing, the shared loading dialog is left as it is.
     */
    fun hideLoading() {
        if (isFinishing) return
        MessageDialog.dismissDialog()
    }

    /**
     * A non-cancellable dialog with a single OK button and no callback, built on the UI thread and
     * skipped while finishing.
     */
    fun showMessage(message: String) {
        if (isFinishing) return
        runOnUiThread {
            MaterialDialog.Builder(this)
                .content(message)
                .positiveText(R.string.dialog_yes)
                .theme(Theme.LIGHT)
                .cancelable(false)
                .show()
        }
    }

    /**
     * Only the empty string is refused and logged; any other text is handed to ACTION_VIEW as a
     * URI.
     */
    fun openUrl(openUrl: String) {
        if (openUrl != "") {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(openUrl)
            startActivity(intent)
        } else {
            logMessage("Error url")
        }
    }

    fun isValidPassword(password: String): Boolean {
        //最少8碼，包含大小寫及數字
        return Regex("^(?=.*\\d)(?=.*[a-z])(?=.*[A-Z]).{8,20}$").matches(password)
    }

    /** 以 http 開頭的文字整段設為連結 */
    fun linkifyHttpLinks(spannable: Spannable) {
        val s = spannable.toString()
        val end = s.length
        if (!s.startsWith("http")) return
        // The click span gets the full text as its target; a color span over the same range
        // follows, and EXCLUSIVE_EXCLUSIVE keeps text typed at either end out of both spans.
        spannable.setSpan(
            UrlClickableSpan(s, this),
            0, end,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        val color = ContextCompat.getColor(this, 2131034142)
        spannable.setSpan(
            ForegroundColorSpan(color),
            0, end,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }

    fun shareText(text: String) {
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.putExtra(Intent.EXTRA_TEXT, text)
        intent.type = "text/plain"
        // The null title lets the system chooser use its default heading.
        startActivity(Intent.createChooser(intent, null))
    }

    fun openServiceText(infoUrl: String) {
        val intent = Intent(this, ServiceTextActivity::class.java)
        intent.putExtra("infoUrl", infoUrl)
        startActivityAnimated(intent)
    }

    /**
     * The new screen is started before this one is finished, using the no-move transition.
     */
    fun startActivityAndFinish(intent: Intent) {
        startActivityAnimated(intent)
        finish()
    }

    fun startActivityAnimated(intent: Intent) {
        startActivity(intent)
        // The same animation is used for enter and exit, so the switch shows no visible slide.
        overridePendingTransition(R.anim.activity_do_not_move_animation, R.anim.activity_do_not_move_animation)
    }

    /**
     * A null exception records nothing, not even the message; otherwise Crashlytics gets the user
     * id (default "000"), the message and the exception.
     */
    fun logException(e: Exception?, message: String) {
        val userId = getPref("userId", "000")
        if (e != null) {
            FirebaseCrashlytics.getInstance().setUserId(userId)
            FirebaseCrashlytics.getInstance().log(message)
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    /**
     * Adds the stored account and token as query parameters. For example, url "u" with account "a"
     * and token "t" opens "u?EFUN_USER=a&EFUN_TOKEN=t"; it is started without the no-move
     * transition.
     */
    fun openUrlWithToken(url: String) {
        val account = getPref("userAccount", "")
        val token = getPref("authorization", "")
        val intent = Intent(this, ServiceTextActivity::class.java)
        intent.putExtra("infoUrl", "$url?EFUN_USER=$account&EFUN_TOKEN=$token")
        startActivity(intent)
    }

    /**
     * Fetches the app configuration for this version, group and language. Transport failures retry
     * with count + 1 while count is below 3, so a call that starts at 0 makes up to four attempts
     * (0, 1, 2, 3) before callback gets null.
     */
    fun requestConfig(count: Int, groupId: String = "", callback: (result: ServerConfigResult?) -> Unit) {
        val serverConfigData = ServerConfigData(
                "2.2.15",
                groupId,
                CommonUtil.languageCode
        )
        val jsonData = Gson().toJson(serverConfigData)
        ApiRequests.requestAppConfig(jsonData, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                logMessage("requestConfig: $count")
                logMessage("(requestConfig)fail :${e.message}")
                if (count < 3) {
                    requestConfig(count + 1, groupId, callback)
                } else {
                    runOnUiThread { callback(null) }
                }
            }

            override fun onResponse(call: Call, response: Response) {
                if (!response.isSuccessful) {
                    logMessage("(requestConfig)response: ${response.body?.string()}")
                    // An HTTP error makes no retry and gives null at once, from this callback
                    // thread and not through runOnUiThread.
                    callback(null)
                } else {
                    val result = response.body?.string()
                    logMessage("(requestConfig)success response: $result")
                    val serverConfigResult = Gson().fromJson<ServerConfigResult>(result, ServerConfigResultType().type)
                    // Only "0000" passes the parsed result; every other code gives null, both on
                    // the UI thread.
                    when (serverConfigResult.code) {
                        "0000" -> runOnUiThread { callback(serverConfigResult) }
                        else -> runOnUiThread { callback(null) }
                    }
                }
            }
        })
    }

    /**
     * Sends feedback text with the current language and the given version. On "0000" it stores
     * "personalInfoCheck" as "Y", hides the optional view on the UI thread and then runs callback.
     */
    fun sendFeedback(feedback: String, ver: String, hidden: View?, callback: () -> Unit) {
        val authorization = getPref("authorization", "")
        val feedbackData = FeedbackData(
                feedback,
                CommonUtil.languageCode,
                ver
        )
        val jsonData = Gson().toJson(feedbackData)
        val contentLoading = getString(R.string.loading)
        showLoading(this, contentLoading)
        ApiRequests.feedbackPersonal(authorization, jsonData, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                hideLoading()
                val contentNetworkError = getString(R.string.network_error)
                showMessage(contentNetworkError)
                logMessage("(feedbackPersonal)fail :${e.message}")
            }

            override fun onResponse(call: Call, response: Response) {
                hideLoading()
                // Any response, success or HTTP error, also closes the dialogHelper dialog.
                dismissDialog()
                if (!response.isSuccessful) {
                    val contentResponseError = getString(R.string.response_error)
                    showMessage(contentResponseError)
                    logMessage("(feedbackPersonal)response: ${response.body?.string()}")
                } else {
                    val result = response.body?.string()
                    logMessage("(feedbackPersonal)success response: $result")
                    val feedbackResult = Gson().fromJson<NetworkResult>(result, NetworkResultType().type)
                    val msg = if (CommonUtil.languageCode == "CN") {
                        feedbackResult.msg
                    } else {
                        if (feedbackResult.msgEn.isNullOrEmpty()) {
                            feedbackResult.msg
                        } else {
                            feedbackResult.msgEn
                        }
                    }
                    when (feedbackResult.code) {
                        "0000" -> {
                            savePrefString("personalInfoCheck", "Y")
                            hidden?.let { view -> runOnUiThread { view.visibility = View.GONE } }
                            // Called directly, not through runOnUiThread, unlike the view update
                            // just before it.
                            callback()
                        }
                        else -> showMessage(msg)
                    }
                }
            }
        })
    }

    /**
     * Loads the category map and hands callback a display-name to id map, with the "all" label
     * first mapping to an empty id. The callback runs only for code "0000" with a non-null
     * category; other codes and failures give the user a message or nothing, but no callback.
     */
    fun requestCategories(callback: (categories: Map<String, String>) -> Unit) {
        val authorization = getPref("authorization", "")
        ApiRequests.postAuthorizationWithEmpty(authorization, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                logMessage("(requestICultureCategory)fail :${e.message}")
                showMessage(getString(R.string.network_error))
            }

            override fun onResponse(call: Call, response: Response) {
                if (!response.isSuccessful) {
                    val contentResponseError = getString(R.string.response_error)
                    showMessage(contentResponseError)
                    logMessage("(requestICultureCategory)response: ${response.body?.string()}")
                } else {
                    val result = response.body?.string()
                    logMessage("(requestICultureCategory)success response: $result")
                    val cultureCategoryResult = Gson().fromJson<ICultureCategoryResult>(result, CultureCategoryResultTypeH().type)
                    when (cultureCategoryResult.code) {
                        "0000" -> {
                            cultureCategoryResult.result.category?.let { categoryMap ->
                                val categories = LinkedHashMap<String, String>()
                                categories[getString(R.string.all)] = ""
                                categoryMap.forEach { (key, value) ->
                                    categories[value] = key
                                }
                                callback(categories)
                            }
                        }
                    }
                }
            }
        })
    }

    /**
     * Adds one item of the given type and calls callback(true) on the UI thread only for "0000";
     * every other outcome shows a message or, for a transport failure, only logs.
     */
    fun addFavorite(type: String, uid: String, callback: (arrayIsEmpty: Boolean) -> Unit) {
        val authorization = getPref("authorization", "")
        val favoriteData = FavoriteData(
                type,
                listOf(uid)
        )
        val jsonData = Gson().toJson(favoriteData)
        logMessage("addFavorite jsonData = $jsonData")
        val contentLoading = getString(R.string.loading)
        showLoading(this, contentLoading)
        ApiRequests.addFavorite(authorization, jsonData, object : Callback {
            // A transport failure shows no message to the user; it only closes the loading dialog
            // and logs.
            override fun onFailure(call: Call, e: IOException) {
                hideLoading()
                logMessage("(addFavorite)fail :${e.message}")
            }

            override fun onResponse(call: Call, response: Response) {
                hideLoading()
                if (!response.isSuccessful) {
                    val contentResponseError = getString(R.string.response_error)
                    showMessage(contentResponseError)
                    logMessage("(addFavorite)response: ${response.body?.string()}")
                } else {
                    val result = response.body?.string()
                    logMessage("(addFavorite)success response: $result")
                    val cultureCategoryResult = Gson().fromJson<ICultureCategoryResult>(
                            result,
                            CultureCategoryResultType().type
                    )
                    val msg = if (CommonUtil.languageCode == "CN") {
                        cultureCategoryResult.msg
                    } else {
                        if (cultureCategoryResult.msgEn.isNullOrEmpty()) {
                            cultureCategoryResult.msg
                        } else {
                            cultureCategoryResult.msgEn
                        }
                    }
                    // "0500" shows the server message exactly as the default branch does.
                    when (cultureCategoryResult.code) {
                        "0000" -> runOnUiThread { callback(true) }
                        "9999" -> showMessage(getString(R.string.response_error))
                        "0500" -> showMessage(msg)
                        else -> showMessage(msg)
                    }
                }
            }
        })
    }

    /**
     * The reverse of addFavorite: same body shape and the same code handling, so callback(true)
     * comes only with "0000".
     */
    fun removeFavorite(type: String, uid: String, callback: (arrayIsEmpty: Boolean) -> Unit) {
        val authorization = getPref("authorization", "")
        val favoriteData = FavoriteData(
                type,
                listOf(uid)
        )
        val jsonData = Gson().toJson(favoriteData)
        logMessage("removeFavorite jsonData = $jsonData")
        val contentLoading = getString(R.string.loading)
        showLoading(this, contentLoading)
        ApiRequests.removeFavorite(authorization, jsonData, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                hideLoading()
                logMessage("(removeFavorite)fail :${e.message}")
            }

            override fun onResponse(call: Call, response: Response) {
                hideLoading()
                if (!response.isSuccessful) {
                    val contentResponseError = getString(R.string.response_error)
                    showMessage(contentResponseError)
                    logMessage("(removeFavorite)response: ${response.body?.string()}")
                } else {
                    val result = response.body?.string()
                    logMessage("(removeFavorite)success response: $result")
                    val cultureCategoryResult = Gson().fromJson<ICultureCategoryResult>(
                            result,
                            CultureCategoryResultTypeF().type
                    )
                    val msg = if (CommonUtil.languageCode == "CN") {
                        cultureCategoryResult.msg
                    } else {
                        if (cultureCategoryResult.msgEn.isNullOrEmpty()) {
                            cultureCategoryResult.msg
                        } else {
                            cultureCategoryResult.msgEn
                        }
                    }
                    when (cultureCategoryResult.code) {
                        "0000" -> runOnUiThread { callback(true) }
                        "9999" -> showMessage(getString(R.string.response_error))
                        else -> {
                            showMessage(msg)
                        }
                    }
                }
            }
        })
    }

    /** 在截止時間前送出活動連結請求 */
    fun loadArtEventDetail() {
        val cutoff = 1620691200000L//2021/5/11 00:00:00 AM (UTC)
        val current = System.currentTimeMillis()
        if (current < cutoff) {
            val authorization = getPref("authorization", "")
            val eventDetailLink = ArtEventDetailResult.Link(
                    null,
                    null
            )
            val jsonData = Gson().toJson(eventDetailLink)
            val contentLoading = getString(R.string.loading)
            showLoading(this, contentLoading)
            ApiRequests.requestEventLink(authorization, jsonData, NextAccountCallback(this))
        }
    }

    /**
     * Requests the store's active events for one menu type, sent as {"menu": menuType}. A
     * transport failure or a body that fails to parse gives callback an empty list; "0000" gives
     * the parsed results; other codes and HTTP errors give no callback.
     */
    fun requestStoreActiveEvent(menuType: String, callback: (activeList: List<StoreActiveEventResult.Result>) -> Unit) {
        val jsonObject = JSONObject()
        jsonObject.put("menu", menuType)
        val authorization = getPref("authorization", "")
        ApiRequests.requestStoreActiveEvent(authorization, jsonObject.toString(), object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                logMessage("(requestStoreActiveEvent)fail :${e.message}")
                val activeList = mutableListOf<StoreActiveEventResult.Result>()
                runOnUiThread { callback(activeList) }
            }

            override fun onResponse(call: Call, response: Response) {
                if (!response.isSuccessful) {
                    val contentResponseError = getString(R.string.response_error)
                    showMessage(contentResponseError)
                    logMessage("(requestStoreActiveEvent)response: ${response.body?.string()}")
                } else {
                    val result = response.body?.string()
                    try {
                        val storeActiveEventResult = Gson().fromJson<StoreActiveEventResult>(result, StoreActiveEventResultType().type)
                        when (storeActiveEventResult.code) {
                            "0000" -> {
                                val activeList = mutableListOf<StoreActiveEventResult.Result>()
                                // A null result list gives an empty list rather than no callback.
                                storeActiveEventResult.result?.forEach { result ->
                                    activeList.add(result)
                                }
                                runOnUiThread { callback(activeList) }
                            }
                            else -> {
                            }
                        }
                    } catch (e: Exception) {
                        val activeList = mutableListOf<StoreActiveEventResult.Result>()
                        runOnUiThread { callback(activeList) }
                    }
                }
            }
        })
    }

    /**
     * Like showMessage, but runs callback when the OK button is pressed.
     */
    fun showMessageDialog(message: String, callback: MaterialDialog.SingleButtonCallback) {
        if (isFinishing) return
        runOnUiThread {
            MaterialDialog.Builder(this)
                .content(message)
                .positiveText(R.string.dialog_yes)
                .theme(Theme.LIGHT)
                .cancelable(false)
                .onPositive(callback)
                .show()
        }
    }

    /**
     * Same as showMessageDialog with the content text drawn in the given color.
     */
    fun showColoredMessageDialog(message: String, color: Int, callback: MaterialDialog.SingleButtonCallback) {
        if (isFinishing) return
        runOnUiThread {
            MaterialDialog.Builder(this)
                .content(message)
                .contentColor(color)
                .positiveText(R.string.dialog_yes)
                .theme(Theme.LIGHT)
                .cancelable(false)
                .onPositive(callback)
                .show()
        }
    }

    /**
     * Fills in the standard yes and no labels and delegates to showConfirmDialogWithText.
     */
    fun showConfirmDialog(
        message: String,
        positiveCallback: MaterialDialog.SingleButtonCallback,
        negativeCallback: MaterialDialog.SingleButtonCallback) {
        val positiveString = getString(R.string.dialog_yes)
        val negativeString = getString(R.string.dialog_no)
        showConfirmDialogWithText(message, positiveCallback, negativeCallback, positiveString, negativeString)
    }

    fun showConfirmDialogWithText(
        message: String,
        positiveCallback: MaterialDialog.SingleButtonCallback,
        negativeCallback: MaterialDialog.SingleButtonCallback,
        positiveString: String,
        negativeString: String
    ) {
        // Like the other MaterialDialog helpers, this is skipped while finishing and built on the
        // UI thread; the dialog cannot be dismissed without pressing a button.
        if (isFinishing) return
        runOnUiThread {
            MaterialDialog.Builder(this)
                .content(message)
                .theme(Theme.LIGHT)
                .cancelable(false)
                .positiveText(positiveString)
                .onPositive(positiveCallback)
                .negativeText(negativeString)
                .onNegative(negativeCallback)
                .show()
        }
    }

    /**
     * Positive, negative and neutral buttons each run their own callback; the dialog is not
     * cancellable.
     */
    fun showThreeButtonDialog(
        message: String,
        positiveCallback: MaterialDialog.SingleButtonCallback,
        negativeCallback: MaterialDialog.SingleButtonCallback,
        neutralCallback: MaterialDialog.SingleButtonCallback,
        positiveString: String,
        negativeString: String,
        neutralString: String) {
        if (isFinishing) return
        runOnUiThread {
            MaterialDialog.Builder(this)
                .content(message)
                .theme(Theme.LIGHT)
                .cancelable(false)
                .positiveText(positiveString)
                .onPositive(positiveCallback)
                .negativeText(negativeString)
                .onNegative(negativeCallback)
                .neutralText(neutralString)
                .onNeutral(neutralCallback)
                .show()
        }
    }

    /** 自訂訊息提示框 */
    fun showCustomDialog(
        context: Context,
        @LayoutRes layoutResId: Int,
        contentText: String?,
        message: String,
        callback: View.OnClickListener
    ) {
        // Passes no icon to dialogHelper; unlike the MaterialDialog helpers, there is no
        // isFinishing check here.
        runOnUiThread {
            dialogHelper.showCustom(
                context,
                layoutResId,
                null,
                contentText,
                message,
                callback
            )
        }
    }

    /** 自訂訊息提示框(有icon) */
    fun showIconCustomDialog(
        context: Context,
        @LayoutRes layoutResId: Int,
        icon: Drawable?,
        contentText: String?,
        message: String,
        callback: View.OnClickListener
    ) {
        runOnUiThread {
            dialogHelper.showCustom(
                context,
                layoutResId,
                icon,
                contentText,
                message,
                callback
            )
        }
    }

    /**
     * Only delegates; showCustomDialog already switches to the UI thread.
     */
    fun showCustomDialogOnUi(context: Context, @LayoutRes layoutResId: Int, contentText: String?, message: String, callback: View.OnClickListener) {
        showCustomDialog(context, layoutResId, contentText, message, callback)
    }

    /**
     * The left and right listeners are set by dialogHelper; they decide themselves whether the
     * dialog closes.
     */
    fun showTwoButtonDialog(context: Context, @LayoutRes layoutResId: Int, message: String, leftCallback: View.OnClickListener, rightCallback: View.OnClickListener) {
        runOnUiThread { dialogHelper.showTwoButton(context, layoutResId, message, leftCallback, rightCallback) }
    }

    fun showTitledTwoButtonDialog(context: Context, @LayoutRes layoutResId: Int, title: String?, message: String, leftCallback: View.OnClickListener, rightCallback: View.OnClickListener) {
        runOnUiThread { dialogHelper.showTitledTwoButton(context, layoutResId, title, message, leftCallback, rightCallback) }
    }

    /**
     * Static helpers so listeners and callers outside an instance method can close dialogs.
     */
    companion object {
        @JvmStatic
        fun dismissMenuDialog(activity: BaseActivity) {
            val dialog = activity.dialog
            if (dialog != null && dialog.isShowing) {
                activity.dialog?.dismiss()
            }
        }

        @JvmStatic
        fun dismissAlertDialog(dialog: AlertDialog?) {
            dialog?.let {
                if (it.isShowing) {
                    it.dismiss()
                }
            }
        }
    }
}
