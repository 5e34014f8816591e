/*
 * Shows an event's detail sections as rows, each with a title and a body taken from two parallel
 * lists at the same position. When a body has no links, its first text piece is shown with "<br/>"
 * turned into line breaks. When it has links, the text pieces are joined and each link's character
 * range is recorded as a TextToLink. The joined text is then converted once, and the http ranges
 * get a UrlClickSpan and a link colour. UrlClickSpan opens the URL through this adapter's context.
 */
package app.adapter

import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.config.model.CommonUtil
import com.dalverix.prec.R
import com.dalverix.prec.network.dataModule.ArtEventDetailResult
import com.dalverix.prec.ui.BaseActivity

/**
 * The item count comes from artEventTitle, so artEventBody must have at least as many entries.
 */
class ArtEventDetailAdapter(
    val context: BaseActivity,
    val artEventTitle: List<String>,
    val artEventBody: List<ArtEventDetailResult.StringLink?>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    class ArtEventDetailViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleView: TextView = view.findViewById(R.id.detail_title)
        val contentView: TextView = view.findViewById(R.id.detail_content)
        /**
         * The layout's title size is saved in pixels when the holder is built, so a recycled
         * holder can get it back after serving position 0.
         */
        val titleTextSize = titleView.textSize
    }

    override fun getItemCount(): Int {
        return this.artEventTitle.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder as ArtEventDetailViewHolder

        // 標題
        if (position == 0) {
            // Only the first section gets an 18sp title. All other positions restore the saved
            // layout size.
            holder.titleView.textSize = 18f
        } else {
            holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.titleTextSize)
        }
        // An empty title hides the title view.
        if (artEventTitle[position].length > 0) {
            holder.titleView.visibility = View.VISIBLE
            holder.titleView.text = CommonUtil.toPlainText(this.artEventTitle[position])
        } else {
            holder.titleView.visibility = View.GONE
        }

        // 內容
        val item = artEventBody[position]
        // A null body entry hides the content, as does a null or empty value list below.
        if (item == null) {
            holder.contentView.visibility = View.GONE
        } else {
            val value = item.value
            val link = item.link
            if (value.isNullOrEmpty()) {
                holder.contentView.visibility = View.GONE
            } else {
                holder.contentView.visibility = View.VISIBLE
                if (link.isNullOrEmpty()) {
                    // Without links, only the first value piece is shown. A null first piece shows
                    // an empty string.
                    val plainText = CommonUtil.toPlainText(value.getOrNull(0) ?: "")
                        .replace("<br/>", "\n")
                    holder.contentView.text = plainText
                } else {
                    var plainText = ""
                    // Offsets are in the converted text that the TextView will hold.
                    val textLinkRanges = mutableListOf<TextToLink>() // {start, end, url}
                    // value[i] pairs with link[i]. Pieces past the end of link are appended with
                    // no link, and links past the end of value are never read.
                    for (i in value.indices) {
                        val valueItem = value[i] ?: ""
                        plainText +=  CommonUtil.toPlainText(valueItem)
                        if (i < link.size) {
                            when (link[i].type) {
                                "0" -> { // url
                                    var baseUrl = link[i].url?.replace("\n", "") ?: ""
                                    plainText += baseUrl
                                    val end = CommonUtil.toSpanned(plainText).length
                                    val start = end - baseUrl.length
                                    textLinkRanges.add(TextToLink(
                                        if (start < 0) 0 else start,
                                        end,
                                        baseUrl
                                    ))
                                }
                                "1" -> { // 文字超連結
                                    // Type "1" turns the piece's own text into the link and does
                                    // not append the URL. The start is the end minus that piece's
                                    // converted length.
                                    val url = link[i].url?.replace("\n", "") ?: ""
                                    val end = CommonUtil.toSpanned(plainText).length
                                    textLinkRanges.add(TextToLink(
                                        end - CommonUtil.toSpanned(CommonUtil.toPlainText(valueItem)).length,
                                        end,
                                        url
                                    ))
                                }
                            }
                        }
                    }
                    // Only types "0" and "1" record a range. Any other type leaves its piece as
                    // plain text.
                    holder.contentView.text = CommonUtil.toSpanned(plainText)
                    // A movement method makes the TextView store its text as a Spannable, so the
                    // cast on the next line works. It also lets taps reach ClickableSpans.
                    holder.contentView.movementMethod = LinkMovementMethod.getInstance()
                    val spannable = holder.contentView.text as Spannable
                    for (item in textLinkRanges) {
                        val start = item.first
                        val end = item.last
                        val url = item.link
                        // 加入連結, 如果連結網址以 http 開頭才加入
                        if (url.startsWith("http")) {
                            // Both spans cover the same range, so the clickable area is exactly
                            // the coloured text.
                            spannable.setSpan(UrlClickSpan(url, this), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                            // url 加上連結顏色
                            spannable.setSpan(ForegroundColorSpan(ContextCompat.getColor(this.context, R.color.blue_link)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        }
                    }
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.art_event_detail_content_item, parent, false)
        return ArtEventDetailViewHolder(view)
    }

    /**
     * first is the inclusive start, last the exclusive end, and link the URL to open.
     */
    data class TextToLink(val first: Int, val last: Int, val link: String)
}
