/*
 * Shows a store's income screen and routes the user to the store's other screens. onCreate wires
 * the header, tab and footer buttons to click handlers, subscribes to the "gofunStore" push topic
 * and requests server config, which can send the user to the market listing and close the screen.
 * Each onResume refreshes the message badge and asks ApiRequests to load income, passing a
 * StoreIncomeCallback bound to this activity. showIncomeList renders whatever `transactions`
 * holds, so that field must be set before the list is built; nothing in this class assigns it.
 */
package com.dalverix.prec.ui.activity.store

import android.content.Intent
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dalverix.prec.R
import com.dalverix.prec.network.dataModule.ServerConfigResult
import com.dalverix.prec.network.dataModule.StoreIncomeResult
import com.dalverix.prec.ui.BaseActivity
import com.dalverix.prec.ui.activity.consumer.ArtEventMapActivity

import app.config.AppConfig
import app.adapter.StoreIncomeAdapter
import app.adapter.StoreIncomeList
import app.api.ApiRequests
import app.store.callback.StoreIncomeCallback
import app.config.model.CommonUtil

import kotlin.math.roundToInt

class StoreIncomeActivity : BaseActivity() {
    /**
     * Daily rows for showIncomeList; while null, the list is built empty.
     */
    var transactions: List<StoreIncomeResult.DailyTransaction>? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_store_income)


        setThemeImage(
            getDrawable(R.drawable.icon_coupon),
            getDrawable(R.drawable.icon_coupon_press),
            findViewById(R.id.image_foot_coupon)
        )

        // Runs on every creation, so each launch records the current user id in "loginRecord"
        // before any screen interaction.
        saveMessageIdBeforeRead()
        findViewById<ImageView>(R.id.header_menu).setOnClickListener {
                onMenuClick(it)
        }
        findViewById<LinearLayout>(R.id.coupon).setOnClickListener {
                onCouponClick(it)
        }
        findViewById<LinearLayout>(R.id.discount).setOnClickListener {
                onDiscountClick(it)
        }

        findViewById<LinearLayout>(R.id.store_income_history).setOnClickListener {
                onHistoryClick(it)
        }

        findViewById<Button>(R.id.btn_week_check).setOnClickListener {
                onWeekCheckClick(it)
        }

        findViewById<Button>(R.id.foot_message).setOnClickListener {
                onMessageClick(it)
        }

        findViewById<Button>(R.id.foot_QRCode).setOnClickListener {
                onQrCodeClick(it)
        }

        findViewById<Button>(R.id.foot_map).setOnClickListener {
                onMapClick(it)
        }

        findViewById<Button>(R.id.foot_account_info).setOnClickListener {
                onAccountInfoClick(it)
        }

        // The outcome is only logged through onTopicSubscribed; a failed subscription does not
        // stop the screen from loading.
        FirebaseMessaging.getInstance().subscribeToTopic("gofunStore").addOnCompleteListener {
            onTopicSubscribed(it)
        }

        // This loading indicator is hidden inside the config callback, whatever the config result
        // is.
        showLoading(this, getString(R.string.loading))
        requestConfig(1){
            hideLoading()
            // Only the exact string "Y" forces an update; a null response or any other value just
            // leaves the screen usable.
            if(it?.result?.forceUpdate=="Y"){
            showMessageDialog(getString(R.string.force_update, getString(R.string.app_name))) { dialog, action ->
                dialog.dismiss()
                val marketIntent = Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=com.dalverix.prec"))
                try {
                    startActivity(marketIntent)
                } catch (ex: Exception) {
                    // startActivity throws when no activity handles the intent directly, so the
                    // same intent is retried through a chooser.
                    startActivity(Intent.createChooser(marketIntent, ""))
                }
                // Closes this screen after the market is launched, so the outdated app is not left
                // running on this page.
                finish()
            }}
        }
    }

    override fun onPause() {
        super.onPause()
        // Uses the same fade animation for both the incoming and the outgoing screen.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_in)

    }
    override fun onResume() {
        super.onResume()
        val tv = findViewById<TextView>(R.id.message_amount)
        updateMessageBadge(tv)
        //取得商家交易盈收紀錄
        val authorization = getPref("authorization", "")
        showLoading(this, getString(R.string.loading))
        // The loading shown just above is not hidden anywhere in this class after this call.
        ApiRequests.shared.loadStoreIncome(authorization, StoreIncomeCallback(this))
    }

    /**
     * Sends toast text to the log instead of showing it on screen.
     */
    override fun showToast(text: String) {
        logMessage(text)
    }

    fun onMenuClick(view: View) {

        showMenuDialog()
    }

    fun onDiscountClick(view: View) {
        //會員折扣連結
        openUrlWithToken("https://portal.example/promote_s/cr01")
    }

    fun onHistoryClick(view: View) {
        //總收益明細報表
        loginWithSso()
    }

    fun onWeekCheckClick(view: View) {
        //週對帳單
        gotoActivity(Intent(this, StoreIncomeCheckActivity::class.java))
    }

    fun onCouponClick(view: View) {
        //優惠方案
        gotoActivity(Intent(this, StoreSalesRecordActivity::class.java)
            .putExtra("update_time", findViewById<TextView>(R.id.update_time).text.toString())
            .putExtra("total_income", findViewById<TextView>(R.id.total_income).text.toString()))
    }

    fun onMessageClick(view: View) {
        //留言
        val intent = Intent(this, StoreMessageActivity::class.java)
        // With CLEAR_TOP, if this screen is already in the task, the screens above it are removed
        // instead of a new copy being stacked.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        gotoActivity(intent)
    }

    fun onQrCodeClick(view: View) {
        //掃碼
        val intent = Intent(this, SelectUseItemActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        gotoActivity(intent)
    }

    fun onMapClick(view: View) {
        //展演活動(地圖)
        val intent = Intent(this, ArtEventMapActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        gotoActivity(intent)
    }

    fun onAccountInfoClick(view: View) {
        //帳號
        val intent = Intent(this, StoreAccountInfoActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        gotoActivity(intent)
    }

    fun onTopicSubscribed(task: Task<Void>) {
        //訂閱主題推播 gofunStore
        logMessage("店家訂閱主題推播: ${if (!task.isSuccessful) "失敗" else "成功"}")
    }

    // Builds the income list from the loaded daily transactions
    fun showIncomeList() {
        // Vertical scrolling is turned off so the list does not scroll on its own inside the
        // ScrollView, and the page scrolls as one.
        val manager = object : LinearLayoutManager(this) {
            override fun canScrollVertically(): Boolean {
                return false
            }
        }
        manager.orientation = LinearLayoutManager.VERTICAL
        findViewById<RecyclerView>(R.id.recycler_store_income).layoutManager = manager
        val decoration = DividerDecoration(getDrawable(R.drawable.recyclerview_divider)!!)
        findViewById<RecyclerView>(R.id.recycler_store_income).addItemDecoration(decoration)
        val list = ArrayList<StoreIncomeList>()
        // Each transaction becomes one row holding its display date and its amount formatted by
        // CommonUtil.formatThousands.
        transactions?.forEach { transaction ->
            list.add(StoreIncomeList(transaction.showDate, CommonUtil.formatThousands(transaction.showAmount)))
        }
        findViewById<RecyclerView>(R.id.recycler_store_income).adapter = StoreIncomeAdapter(list)
        findViewById<RelativeLayout>(R.id.relativeLayout).background =
            ContextCompat.getDrawable(this, R.drawable.store_income_background)
        // Returns the page to the top after the list content is replaced.
        findViewById<ScrollView>(R.id.scrollView).smoothScrollTo(0, 0)
    }

    /**
     * Draws a full-width divider under every row except the last and reserves matching space below
     * those rows.
     */
    inner class DividerDecoration(val divider: Drawable) : RecyclerView.ItemDecoration() {
        val bounds = Rect()

        override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            val left = 0
            val right = parent.width
            // Subtracting one leaves the last visible child without a divider; with 5 children on
            // screen, indices 0 to 3 get one.
            val childCount = parent.childCount - 1

            (0 until childCount).forEach { i ->
                val child = parent.getChildAt(i)
                parent.getDecoratedBoundsWithMargins(child, bounds)
                // Adding translationY makes the divider move along with a row while it animates.
                val bottom = bounds.bottom + child.translationY.roundToInt()
                // The divider fills the bottom intrinsicHeight pixels of the row's decorated
                // bounds; bottom 300 and height 2 draw it from 298 to 300.
                val top = bottom - divider.intrinsicHeight

                divider.setBounds(left, top, right, bottom)
                divider.draw(canvas)
            }
        }

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            // Only positions before the last adapter item get the bottom gap; with 4 items,
            // positions 0 to 2 get it, which matches the rows onDraw paints.
            if (parent.getChildAdapterPosition(view) < parent.adapter!!.itemCount - 1) {
                outRect.set(0, 0, 0, divider.intrinsicHeight)
            }
        }
    }

    /**
     * The status area is made visible in both cases: true shows the open icon in colorPrimary,
     * false shows the off icon in indexPriceColor.
     */
    fun showStoreState(state:Boolean,message:String){
        findViewById<LinearLayout>(R.id.store_state_area).visibility = View.VISIBLE
        if(state){
            findViewById<TextView>(R.id.store_state).text =message
            findViewById<TextView>(R.id.store_state).setTextColor(ContextCompat.getColor(this,R.color.colorPrimary))
            findViewById<ImageView>(R.id.store_state_image).setImageDrawable(ContextCompat.getDrawable(this,R.drawable.icon_open))

        }else{
            findViewById<TextView>(R.id.store_state).text =message
            findViewById<TextView>(R.id.store_state).setTextColor(ContextCompat.getColor(this,R.color.indexPriceColor))
            findViewById<ImageView>(R.id.store_state_image).setImageDrawable(ContextCompat.getDrawable(this,R.drawable.icon_off))
        }
    }

    /**
     * Keeps a JSON set of user ids that have opened this screen and, for a user already in that
     * set, derives the unread message count from stored data.
     */
    fun saveMessageIdBeforeRead(){
        // parseInt throws if the stored userId is not numeric; the default "0" is used only when
        // nothing is stored.
        val user_id = Integer.parseInt(getPref("userId", "0"))
        val preferences = getPref("loginRecord", "")
        // Gson returns null for an empty preference string, which the check below replaces with an
        // empty set.
        var recordSet =
            Gson().fromJson<MutableSet<Int>>(
                preferences,
                object : TypeToken<Set<Int>>() {

                }.type
            )

        if(recordSet == null){
            recordSet = mutableSetOf()
        }

        // True only when this id was recorded on an earlier launch; a user's first launch gives
        // false because the id is added just after this check.
        val isFirstLogin = recordSet.contains(user_id)

        recordSet.add(user_id)

        val jsonString = Gson().toJson(recordSet)
        // The updated set is saved before the message check, so the next launch sees this user as
        // already recorded.
        savePrefString("loginRecord",jsonString)

        if(isFirstLogin) {
            val messageTotalCount =
                Integer.parseInt(getPref("messageTotalCount", "-1"))

            // -1 is the default, meaning no total has been stored yet; the count is then left
            // unchanged.
            if(messageTotalCount != -1) {
                // The user id string is the key used to look up this user's read message ids in
                // the messageAccount map.
                val storedMap = getPref("userId", "000")
                val messageAccount = getPref("messageAccount", "")
                if (messageAccount.isNotEmpty()) {

                    val messageIdMap =
                        Gson().fromJson<Map<String, Set<Int>>>(messageAccount,
                            object : TypeToken<Map<String, Set<Int>>>() {

                            }.type
                        )
                    val stringIntegerSetHashMap = messageIdMap.toMap()[storedMap]
                    if (stringIntegerSetHashMap != null) {
                        // Unread count is the total minus the ids already read, so a total of 10
                        // with 3 read ids stores "7".
                        savePrefString(
                            "messageCount",
                            (messageTotalCount - stringIntegerSetHashMap.size).toString()
                        )

                        val jsonString = Gson().toJson(stringIntegerSetHashMap)
                        // Saves this user's read-id set under "messageId" as JSON.
                        savePrefString("messageId", jsonString)
                    }
                }
            }
        }
    }

    /**
     * All navigation from this screen goes through startActivityAnimated, so each transition uses
     * the shared animation.
     */
    fun gotoActivity(intent: Intent) {
        startActivityAnimated(intent)
    }
}
