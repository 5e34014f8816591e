package com.dalverix.prec.ui.activity.store

import android.os.Bundle
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.MessageListData
import app.adapter.StoreMessageAdapter
import app.api.ApiRequests
import app.config.model.CommonUtil
import app.config.model.PartyType
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dalverix.prec.R
import com.dalverix.prec.network.dataModule.NewsMessageData
import com.dalverix.prec.network.dataModule.NewsMessageResult
import com.dalverix.prec.ui.BaseActivity
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class StoreMessageActivity : BaseActivity() {

    internal var messageList: List<MessageListData> = arrayListOf()

    private val tvForegroundTitle by lazy { findViewById(R.id.detail_title) as TextView }
    private val tvForegroundMessage by lazy { findViewById(R.id.detail_message) as TextView }
    private val tvForegroundStart by lazy { findViewById(R.id.detail_date) as TextView }
    private val tvForegroundLink by lazy { findViewById(R.id.detail_link) as TextView }

    private val linearLayoutMessageDetail by lazy { findViewById(R.id.message_detail_area) as LinearLayout }

    private fun onDetailCloseClick(view: View) {
        linearLayoutMessageDetail.visibility = View.GONE
    }

    private fun onFootDetailClick(view: View) {
        openStoreIncome()
    }

    private fun onFootQRCodeClick(view: View) {
        openCouponOrItem()
    }

    private fun onFootMapClick(view: View) {
        openArtEventMap()
    }

    private fun onFootAccountInfoClick(view: View) {
        openPassportOrAccount()
    }

    fun setupMessageList() {
        val layout = GridLayoutManager(this, 1)
        layout.orientation = RecyclerView.VERTICAL

        val recyclerView = findViewById(R.id.recycler_message)as RecyclerView
        recyclerView.layoutManager = layout

        val adapter = StoreMessageAdapter(this, messageList, object : StoreMessageAdapter.StoreMessageListener {
            override fun onItemClick(id: Int, title: String, message: String, date: String, link: String){
                showMessageDetail(title,message,date,link)

                // 更新訊息狀態
                val messageIdGotFromStore = getPref("messageId","")
                val userId = getPref("userId","000")
                val messageAccountGotFromStore = getPref("messageAccount","")
                var messageId = if (messageIdGotFromStore.isNotEmpty()) Gson().fromJson<Set<Int>>(messageIdGotFromStore, object: TypeToken<Set<Int>>(){}.type).toMutableSet() else mutableSetOf()

                messageId.add(id)
                retryCount = (messageList.size - messageId.size)

                val messageAccountList: MutableMap<String,Set<Int>> = if (messageAccountGotFromStore.isEmpty()) mutableMapOf() else Gson().fromJson<Map<String, Set<Int>>>(messageAccountGotFromStore, object: TypeToken<Map<String,Set<Int>>>(){}.type).toMutableMap()
                messageAccountList[userId] = messageId

                val jsonString = Gson().toJson(messageId)
                savePrefString("messageId", jsonString)
                savePrefString("messageCount", retryCount.toString())

                val jsonStringMessageAccount = Gson().toJson(messageAccountList)
                savePrefString("messageAccount", jsonStringMessageAccount)
                updateMessageBadge(findViewById(R.id.message_amount) as TextView)
            }
        })
        recyclerView.adapter = adapter

        val msgIdGot = getPref("messageId","")
        var messageIdList: MutableSet<Int> = mutableSetOf()
        if (msgIdGot.isNotEmpty()) {
            messageIdList = Gson().fromJson(msgIdGot, object: TypeToken<Set<Int>>(){}.type)
            retryCount = messageList.size - messageIdList.size

        } else {
            Gson().toJson(messageIdList.toSet()).also {
                savePrefString("messageId",it)
            }
            retryCount = messageList.size - messageIdList.size
        }
        savePrefString("messageCount", retryCount.toString())
        updateMessageBadge(findViewById(R.id.message_amount) as TextView)
    }

    override fun onBackPressed() {
        if (linearLayoutMessageDetail.visibility == View.VISIBLE) {
            linearLayoutMessageDetail.visibility = View.GONE
        } else
            finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message)

        if (getUserRole() == PartyType.STORE) {
            setThemeImage(
                getDrawable(R.drawable.image_qr_code_off),
                getDrawable(R.drawable.image_qr_code_on),
                findViewById(R.id.image_foot_coupon)
            )
        } else {
            setThemeImage(
                getDrawable(R.drawable.icon_voucher_purple_200dp),
                getDrawable(R.drawable.icon_voucher_pink_200dp),
                findViewById(R.id.image_foot_coupon)
            )
        }

        updateMessageBadge(findViewById(R.id.message_amount) as TextView)

        // Listeners
        findViewById<ImageView>(R.id.header_menu).apply {
            setOnClickListener { onHeaderMenuClick(it) }
        }
        findViewById<ImageView>(R.id.detail_close).apply {
            setOnClickListener { onDetailCloseClick(it) }
        }
        findViewById<Button>(R.id.foot_detail).apply {
            setOnClickListener { onFootDetailClick(it) }
        }
        findViewById<Button>(R.id.foot_QRCode).apply {
            setOnClickListener { onFootQRCodeClick(it) }
        }
        findViewById<Button>(R.id.foot_map).apply {
            setOnClickListener { onFootMapClick(it) }
        }
        findViewById<Button>(R.id.foot_account_info).apply {
            setOnClickListener { onFootAccountInfoClick(it) }
        }
        // 取得訊息
        val isParty = getPref("isStore","N") == "Y"

        // Call Api
        val requestDefult = NewsMessageData("N",null)
        val json = Gson().toJson(requestDefult)
        showLoading(this, getString(R.string.loading))
        ApiRequests.shared.postJsonByFlag(json, isParty, object : Callback {

            override fun onFailure(call: Call, e: IOException) {
                hideLoading()
                showToast(getString(R.string.network_error))
            }

            override fun onResponse(call: Call, response: Response) {
                hideLoading()
                if (!response.isSuccessful) {
                    showToast(getString(R.string.response_error))
                    logDebug("response: ${response.body?.string()}")
                    return
                }

                val json = response.body!!.string()
                logDebug("response: $json")
                val retVal = Gson().fromJson<NewsMessageResult>(json, object: TypeToken<NewsMessageResult>(){}.type)

                val retFailedMessage = getString(R.string.response_error)
                val retMessage = if (CommonUtil.getLanguage() == "CN") retVal.msg  else retVal.msgEn ?: retVal.msg

                when (retVal.code) {
                    "0000" -> {
                        // no error
                    }
                    "0004" -> {
                        logout(true)
                        return
                    }
                    "4004" -> {
                        logout(true)
                        return
                    }
                    "9999" -> {
                        showToast(retFailedMessage)
                        return
                    }
                    else -> {
                        runOnUiThread { showToast(retMessage) }
                        return
                    }
                }

                try {
                    messageList = retVal.result!!.news.map { MessageListData(it.id, it.subject, it.content, it.newsDate, it.link ?: "") }
                    runOnUiThread {
                        setupMessageList()
                    }
                } catch (e: Exception) {
                    logException(e, "訊息資料錯誤: $retVal")
                    showToast(retFailedMessage)
                }
            }
        })
    }

    override fun onPause() {
        super.onPause()

        // Set transition animation
        overridePendingTransition(R.anim.fade_in, R.anim.fade_in)
    }

    private fun onHeaderMenuClick(view: View) {
        showMenuDialog()
    }

    fun logDebug(msg:String){
        logMessage(msg)
    }

    private fun showMessageDetail(title: String, message: String, date: String, link: String) {
        linearLayoutMessageDetail.visibility = View.VISIBLE

        tvForegroundTitle.text = title
        tvForegroundMessage.text = message
        tvForegroundStart.text = date
        tvForegroundLink.text = link

        tvForegroundLink.movementMethod = LinkMovementMethod.getInstance()
        linkifyHttpLinks(tvForegroundLink.text as Spannable)

    }

}
