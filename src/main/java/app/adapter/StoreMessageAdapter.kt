/*
 * Lists store messages with a title, a message, a date and a link. A link containing "http" is
 * made tappable through UrlClickableSpan and colored. Tapping a row dims its texts and passes the
 * message's fields to the listener. On each bind, the ids stored in the "messageId" preference as
 * a JSON set of ints mark rows as read, and those rows are shown dimmed.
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
import app.config.model.Logger
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dalverix.prec.R
import com.dalverix.prec.ui.BaseActivity
import com.dalverix.prec.ui.activity.store.StoreMessageActivity
import java.lang.reflect.Type

class StoreMessageAdapter(val context: BaseActivity, val messageList: List<MessageListData>, val listener: StoreMessageListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount(): Int {
        return messageList.size
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.item_store_message, viewGroup, false)
        return StoreMessageViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val holder = viewHolder as StoreMessageViewHolder
        holder.titleView.text = messageList[position].title
        holder.addressView.text = messageList[position].message
        holder.timeView.text = messageList[position].date
        holder.contentView.text = messageList[position].link
        holder.contentView.movementMethod = LinkMovementMethod.getInstance()

        // The cast works because the movement method set above makes the TextView keep its text as
        // a Spannable.
        val sp = holder.contentView.text as Spannable
        val content = sp.toString()
        val contentLength = content.length
        if (content.contains("http")) {
            // Both spans cover the whole text, not just the http part, so UrlClickableSpan opens
            // the entire string as the URI.
            sp.setSpan(UrlClickableSpan(content, this), 0, contentLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            sp.setSpan(ForegroundColorSpan(ContextCompat.getColor(context, R.color.consumer_text_link)), 0, contentLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        holder.itemView.setOnClickListener{
            listener.let {
                Logger.logInfo("position: $position")
                // Dims the row at once, before the listener runs, without waiting for a rebind.
                holder.titleView.alpha = (0.5f)
                holder.addressView.alpha = (0.5f)
                holder.timeView.alpha = (0.5f)
                holder.contentView.alpha = (0.5f)
                it.onItemClick(messageList[position].id, messageList[position].title, messageList[position].message, messageList[position].date, messageList[position].link)
            }
        }

        // With no stored ids the alphas are left untouched, so a recycled row keeps whatever alpha
        // it had before.
        val messageId = context.getPref("messageId", "")
        if (messageId.isNotEmpty()) {
            val gson = Gson()
            val listType: Type = object : TypeToken<Set<Int>>() {}.type
            // The JSON set is parsed again on every bind; a stored value of [3,7] makes the rows
            // with id 3 and id 7 dimmed.
            val messageSet: Set<Int> = gson.fromJson<Set<Int>>(messageId, listType)
            if (messageSet.contains(messageList[position].id)) {
                holder.titleView.alpha = (0.5f)
                holder.addressView.alpha = (0.5f)
                holder.timeView.alpha = (0.5f)
                holder.contentView.alpha = (0.5f)
            }
            else {
                // Resets the alpha to full, because a recycled holder may have been dimmed for an
                // earlier message.
                holder.titleView.alpha = (1f)
                holder.addressView.alpha = (1f)
                holder.timeView.alpha = (1f)
                holder.contentView.alpha = (1f)
            }
        }

    }

    class StoreMessageViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleView: TextView = view.findViewById(R.id.message_title)
        val addressView: TextView = view.findViewById(R.id.message_content)
        val timeView: TextView = view.findViewById(R.id.date)
        val contentView: TextView = view.findViewById(R.id.message_link)
    }

    interface StoreMessageListener {
        fun onItemClick(id: Int, title: String, message: String, date: String, link: String)

    }

}
