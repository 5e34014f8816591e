/*
 * Binds consumer announcements. The title, event location and announcement date are each shown or
 * hidden depending on whether they are empty. When a link exists, the event view's current text
 * becomes a brown LinkSpan that opens the link. Tapping a row dims all its text views and passes
 * the item to the listener. On every bind, the "messageId" preference is parsed as a JSON set of
 * read ids, and rows whose id is in it are dimmed.
 */
package app.adapter

import android.text.Spannable
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.config.model.CommonUtil
import app.config.model.Logger
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dalverix.prec.R
import com.dalverix.prec.ui.BaseActivity
import com.dalverix.prec.ui.activity.consumer.ConsumerMessageActivity

/**
 * context is public because LinkSpan uses it to start the link activity and to log failures.
 */
class MessageAdapter(val context: BaseActivity, private val messages: List<ConsumerMessageItem>, private val listener: MessageListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount(): Int {
        return messages.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val messageHolder = holder as MessageHolder

        // 標準標題
        if (messages[position].title.isEmpty()){
            messageHolder.title.visibility = View.GONE
        } else {
            messageHolder.title.visibility = View.VISIBLE
            messageHolder.title.text = CommonUtil.toPlainText(messages[position].title)
        }

        // 內容
        if (messages[position].eventLocation.isEmpty()){
            messageHolder.content.visibility = View.GONE
        }  else {
            messageHolder.content.visibility = View.VISIBLE
            messageHolder.content.text = CommonUtil.toPlainText(messages[position].eventLocation)
        }

        // 公告日期
        if (messages[position].messageDate.isEmpty()){
            messageHolder.messageDate.visibility = View.GONE
        } else {
            messageHolder.messageDate.visibility = View.VISIBLE
            messageHolder.messageDate.text = messages[position].messageDate
        }

        // 連結
        if (messages[position].link.isEmpty()){
            messageHolder.event.visibility = View.GONE
        } else {
            messageHolder.event.visibility = View.VISIBLE

            // Without LinkMovementMethod, touches on the text would not reach the ClickableSpan.
            messageHolder.event.movementMethod = LinkMovementMethod.getInstance()
            // Because the movement method is set first, the TextView stores this re-set text as a
            // Spannable, which the cast below depends on. Turning the text back into a plain
            // String removes spans left by an earlier row.
            messageHolder.event.text = messageHolder.event.text.toString() // 去掉前一筆留下的連結
            val spannable = messageHolder.event.text as Spannable
            val link = messages[position].link
            // Both spans cover the whole text, from 0 to its length. For example, a 4-character
            // label becomes clickable on all 4 characters.
            val textLength = spannable.toString().length

            // A link that does not begin with "http" leaves the event text visible but neither
            // clickable nor colored.
            if (link.startsWith("http")) {
                spannable.setSpan(LinkSpan(link, this), 0, textLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                spannable.setSpan(ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorBrown)), 0, textLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }

        // 點擊公告
        messageHolder.itemView.setOnClickListener {
            Logger.logInfo("position: $position")
            // The row is dimmed right away on tap, without waiting for the read preference to be
            // re-read on the next bind.
            messageHolder.title.alpha = 0.5f
            messageHolder.content.alpha = 0.5f
            messageHolder.messageDate.alpha = 0.5f
            messageHolder.link.alpha = 0.5f
            messageHolder.event.alpha = 0.5f
            listener.onMessageSelected(messages[position])
        }

        // 已讀公告以半透明顯示
        val messageIds = context.getPref("messageId", "")
        if (messageIds.isNotEmpty()){
            // The TypeToken keeps the generic Set<Int> type so Gson can parse a JSON array of ids
            // into a set.
            val type = object : TypeToken<Set<Int>>(){}.type
            val readMessageId = Gson().fromJson<Set<Int>>(messageIds, type).toMutableSet()

            // For example, if the stored value is "[3,7]", the row with id 7 is drawn at 0.5 alpha
            // and the row with id 5 at 1.
            if (readMessageId.contains(messages[position].id)){
                messageHolder.title.alpha = 0.5f
                messageHolder.content.alpha = 0.5f
                messageHolder.messageDate.alpha = 0.5f
                messageHolder.link.alpha = 0.5f
                messageHolder.event.alpha = 0.5f
            } else {
                // Full opacity is restored here because recycled holders may have been dimmed for
                // an earlier row.
                messageHolder.title.alpha = 1f
                messageHolder.content.alpha = 1f
                messageHolder.messageDate.alpha = 1f
                messageHolder.link.alpha = 1f
                messageHolder.event.alpha = 1f
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_consumer_message, parent, false)
        return MessageHolder(view)
    }

    /**
     * content is bound to the message_location view. In this adapter the link view only ever has
     * its alpha changed.
     */
    class MessageHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title = view.findViewById<TextView>(R.id.message_title)
        val content = view.findViewById<TextView>(R.id.message_location)
        val messageDate = view.findViewById<TextView>(R.id.message_date)
        val link = view.findViewById<TextView>(R.id.message_link)
        val event = view.findViewById<TextView>(R.id.message_event)

    }

    interface MessageListener {
        fun onMessageSelected(m: ConsumerMessageItem)
    }
}
