/*
 * Handles the news message list reply for StoreMessageActivity and keeps the saved per-user id
 * sets in preferences in step with it. On code 0000 it rebuilds activity.messageList from the
 * server news, stores the message count, prunes the saved ids to those the server still returns,
 * and writes the result both under "messageId" and under the current user's entry in the
 * "messageAccount" map. setupMessageList runs on the UI thread only after those writes. Failures
 * and non-2xx replies show a generic error; codes 0004 and 4004 call logout(true).
 */
package app.store.callback

import app.adapter.MessageListData
import app.config.model.CommonUtil
import com.dalverix.prec.R
import com.dalverix.prec.network.dataModule.NewsMessageResult
import com.dalverix.prec.ui.activity.store.StoreMessageActivity
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class StoreMessageCallback(
    private val activity: StoreMessageActivity
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        activity.hideLoading()
        val msg = activity.getString(R.string.network_error)
        activity.showMessage(msg)
        activity.logDebug("(getNewsMessage)fail :" + e.message)
    }

    override fun onResponse(call: Call, response: Response) {
        activity.hideLoading()
        if (!response.isSuccessful) {
            val msg = activity.getString(R.string.response_error)
            activity.showMessage(msg)
            activity.logDebug("(getNewsMessage)response: ${response.body?.string()}")
            return
        }

        val body = response.body?.string()
        activity.logDebug("(getNewsMessage)success response: $body")

        val res = Gson().fromJson<NewsMessageResult>(body, NewsMessageResultType().type)

        val message = if (CommonUtil.languageCode == "CN") res.msg
        else res.msgEn?.takeIf { it.isNotEmpty() } ?: res.msg

        when (res.code) {
            "0000" -> {
                val newsList = ArrayList<MessageListData>()
                // The list is assigned before it is filled; it is the same object, so the activity
                // sees every item added below.
                activity.messageList = newsList

                val apiMessages = res.result.news
                // Stores the count of every message the server returned, as text.
                activity.savePrefString("messageTotalCount", apiMessages.size.toString())
                // Inside this loop message is the news item and hides the localized message string
                // declared above.
                for (message in apiMessages) {
                    newsList.add(
                        MessageListData(
                            message.id,
                            message.subject,
                            message.content,
                            message.newsDate,
                            message.link ?: ""
                        )
                    )
                }

                // An empty "messageId" value means no ids were saved, which takes the else branch
                // below.
                val isReadMessageIdArr = activity.getPref("messageId", "")
                if (isReadMessageIdArr.isNotEmpty()) {
                    val isReadList: Set<Int> = Gson().fromJson(
                        isReadMessageIdArr,
                        MessageIdSetType().type
                    )
                    // Forget read ids of messages the server no longer returns
                    val filteredList = isReadList.toMutableSet()
                    // Example: saved ids {3, 7} with server ids 7 and 9 leave {7}.
                    filteredList.removeIf { id -> apiMessages.none { it.id == id } }

                    // userId falls back to "000" when none is saved, so all such sessions share
                    // one map entry.
                    val userId = activity.getPref("userId", "000")
                    val provisionalOffsetArray = activity.getPref("messageAccount", "")
                    val messageAccountMap: MutableMap<String, Set<Int>> = if (provisionalOffsetArray.isEmpty()) {
                        mutableMapOf()
                    } else {
                        val type = MessageAccountTypeWithIds()
                        Gson().fromJson<Map<String, Set<Int>>>(provisionalOffsetArray, type.type).toMutableMap()
                    }

                    // Replaces this user's whole entry with the pruned set; entries for other user
                    // ids are written back as parsed.
                    messageAccountMap[userId] = filteredList
                    val messageAccountJson = Gson().toJson(messageAccountMap)
                    activity.savePrefString(
                        "messageAccount",
                        messageAccountJson
                    )

                    activity.savePrefString(
                        "messageId",
                        Gson().toJson(filteredList)
                    )
                } else {
                    // With no saved ids, this user's entry is reset to an empty set while other
                    // users' entries stay unchanged.
                    val userId = activity.getPref("userId", "000")
                    val offsetLimArr = activity.getPref("messageAccount", "")
                    val messageAccountMap: MutableMap<String, Set<Int>> = if (offsetLimArr.isEmpty()) {
                        mutableMapOf()
                    } else {
                        Gson().fromJson<Map<String, Set<Int>>>(offsetLimArr, MessageAccountTypeNoIds().type).toMutableMap()
                    }

                    messageAccountMap[userId] = setOf()
                    val messageAccountJson = Gson().toJson(messageAccountMap)
                    activity.savePrefString(
                        "messageAccount",
                        messageAccountJson
                    )
                }

                // The list refresh is posted to the UI thread after the preference writes above.
                activity.runOnUiThread {
                    refreshMessages(activity)
                }
            }
            "0004" -> {
                activity.logout(true)
            }
            "4004" -> {
                activity.logout(true)
            }
            "9999" -> {
                val msg = activity.getString(R.string.response_error)
                activity.showMessage(msg)
            }
            else -> activity.showMessage(message)
        }
    }

    companion object {
        private fun refreshMessages(activity: StoreMessageActivity) {
            activity.setupMessageList()
        }
    }

    private class NewsMessageResultType : TypeToken<NewsMessageResult>() {}
    private class MessageIdSetType : TypeToken<Set<Int>>() {}
    /**
     * This and MessageAccountTypeWithIds both describe Map<String, Set<Int>>; a TypeToken subclass
     * keeps that generic type available to Gson at runtime.
     */
    private class MessageAccountTypeNoIds : TypeToken<Map<String, Set<Int>>>() {}

    private class MessageAccountTypeWithIds : TypeToken<Map<String, Set<Int>>>() {}
}
