/*
 * Handles the OkHttp reply to the news message request for ConsumerMessageActivity. A body with
 * code 0000 is parsed by Gson into ConsumerMessageResult and rebuilt into ConsumerMessageItem rows
 * in activity.messages. The read-id set saved in prefs is then pruned to ids still present in the
 * reply and stored per user under messageAccount. The list is redrawn on the UI thread through
 * refreshOnUi. Network failures, HTTP errors and other codes show a message plus a toast carrying
 * the raw text.
 */
package app.consumer.coupon

import app.adapter.ConsumerMessageItem
import app.config.model.CommonUtil
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dalverix.prec.R
import com.dalverix.prec.network.dataModule.ConsumerMessageResult
import com.dalverix.prec.ui.activity.consumer.ConsumerMessageActivity
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * 消費者消息callback
 * 專注於消息獲取的callback邏輯
 */
class ConsumerMessageCallback(private val activity: ConsumerMessageActivity) : Callback {
    
    /**
     * Token類定義
     */
    private class ConsumerMessageResultToken : TypeToken<ConsumerMessageResult>()
    /**
     * TypeToken subclasses keep the generic type arguments at runtime, so Gson builds Set<Int> and
     * Map<String, Set<Int>> values rather than raw collections.
     */
    private class MessageIdSetToken : TypeToken<Set<Int>>()
    private class ConsumerMessageMapToken : TypeToken<Map<String, Set<Int>>>()

    private class ConsumerMessageMapSetToken : TypeToken<Map<String, Set<Int>>>()
    
    companion object {
        /**
         * Redraws the list from activity.messages. Below it is called inside runOnUiThread.
         */
        fun refreshOnUi(activity: ConsumerMessageActivity) {
            activity.setupMessageList()
        }
    }

    override fun onFailure(call: Call, e: IOException) {
        activity.hideLoading()
        activity.showMessage(activity.getString(R.string.network_error))
        ConsumerMessageActivity.showToast(activity, "(getNewsMessage)fail :${e.message}")
    }

    override fun onResponse(call: Call, response: Response) {
        activity.hideLoading()
        if (!response.isSuccessful) {
            activity.showMessage(activity.getString(R.string.response_error))
            ConsumerMessageActivity.showToast(activity, "(getNewsMessage)response: ${response.body?.string()}")
        } else {
            val bodyText = response.body?.string()
            ConsumerMessageActivity.showToast(activity, "(getNewsMessage)success response: $bodyText")
            val retP = Gson().fromJson<ConsumerMessageResult>(bodyText, ConsumerMessageResultToken().type)

            // The text comes from msg when languageCode is CN. Otherwise it is msgEn, unless msgEn
            // is null or empty, which falls back to msg. For example, msgEn "" with languageCode
            // EN still shows msg.
            val msg = if (CommonUtil.languageCode == "CN") {
                retP.msg
            } else {
                if (retP.msgEn.isNullOrEmpty()) {
                    retP.msg
                } else {
                    retP.msgEn
                }
            }
           val code = retP.code
            when(code) {
                "0000" -> {
                    // 更新消息列表UI
                    activity.messages = ArrayList<ConsumerMessageItem>()
                    val msgArrayList: List<ConsumerMessageResult.News> = retP.result.news
                    // Saves the number of news items in this reply as text, so 12 items store
                    // "12".
                    activity.savePrefString("messageNextTotalCount", msgArrayList.size.toString())
                    for (i in msgArrayList.indices) {
                        // The range is "start~end" only when both dates are non-empty. A news item
                        // with only a startDate keeps "".
                        var dateRange = ""
                        if (!msgArrayList[i].startDate.isNullOrEmpty() && !msgArrayList[i].endDate.isNullOrEmpty()) {
                            dateRange = msgArrayList[i].startDate + "~" +  msgArrayList[i].endDate
                        }
                        // Null subject, date, link, content and location become empty strings.
                        activity.messages.add(ConsumerMessageItem(msgArrayList[i].id,  msgArrayList[i].subject ?: "", msgArrayList[i].newsDate ?: "",  msgArrayList[i].link ?: "",     msgArrayList[i].content ?: "", dateRange, msgArrayList[i].location ?: ""))
                    }

                    val messageId = activity.getPref("messageId", "")
                    // messageId holds a JSON array of ids. An empty pref means nothing is saved
                    // yet and takes the else branch.
                    if (messageId.isNotEmpty()) {
                        // 移除已不存在於最新消息中的編號
                        var new_msg_id_list: MutableSet<Int> = Gson().fromJson<Set<Int>>(messageId, MessageIdSetToken().type).toMutableSet()
                        // The iterator's remove deletes entries during the walk. Saved ids [1,2,5]
                        // with reply ids 1 and 5 leave [1,5].
                        val iterator = new_msg_id_list.iterator()
                        while (iterator.hasNext()){
                            val x = iterator.next()
                            val exist = msgArrayList.firstOrNull { it.id == x } != null
                            if (!exist){
                                iterator.remove()
                            }
                        }
                        // The pruned set is stored under the userId pref, default "000", in the
                        // messageAccount map. It replaces that user's earlier entry and keeps the
                        // entries of other users.
                        val cm = activity.getPref("userId", "000")
                        var messageAccount = activity.getPref("messageAccount", "")
                        var tmp1: MutableMap<String, Set<Int>> = if (messageAccount.isEmpty()) {
                            mutableMapOf()
                        } else {
                            Gson().fromJson<Map<String, Set<Int>>>(messageAccount, ConsumerMessageMapSetToken().type).toMutableMap()
                        }

                        tmp1.put(cm, new_msg_id_list)
                        messageAccount = Gson().toJson(tmp1)
                        activity.savePrefString("messageAccount", messageAccount)
                
                        val json = Gson().toJson(new_msg_id_list)
                        // messageId is rewritten with only the pruned ids.
                        activity.savePrefString("messageId", json)

                    } else {
                        val cm = activity.getPref("userId", "000")
                        var messageAccount = activity.getPref("messageAccount", "")
                        var tmp1: MutableMap<String, Set<Int>> = if (messageAccount.isEmpty()) {
                            mutableMapOf()
                        } else {
                            Gson().fromJson<Map<String, Set<Int>>>(messageAccount, ConsumerMessageMapToken().type).toMutableMap()
                        }

                        // With no saved ids, the current user's entry in messageAccount is reset
                        // to an empty set.
                        tmp1.put(cm, emptySet())
                        messageAccount = Gson().toJson(tmp1)
                        activity.savePrefString("messageAccount", messageAccount)
                    }

                    activity.runOnUiThread {
                        refreshOnUi(activity)
                    }
                }
                "9999" -> {
                    // 9999 shows the generic response error, while any other code shows the server
                    // text chosen above.
                    activity.showMessage(activity.getString(R.string.response_error))
                }
                else -> {
                    activity.showMessage(msg)
                }
            }
        }
    }
}
