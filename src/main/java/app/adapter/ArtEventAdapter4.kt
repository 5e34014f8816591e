/*
 * Turns a list of ArtEventFavoriteListData entries into rows of the art_event_item layout, each
 * showing a title, an optional location and date, a remote image and two icons on the right.
 * onCreateViewHolder inflates a row and caches its views in ArtEventViewHolder. onBindViewHolder
 * then sets the alpha and every optional view's visibility on each bind, because recycled rows
 * keep the state of the item they showed before. Images load through Glide, with
 * ArtEventImageListener hiding the image when a download fails. Taps on the row and on the right
 * icon go back to the caller through OnArtEventClickListener.
 */
package app.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.config.model.CommonUtil
import com.bumptech.glide.Glide
import com.dalverix.prec.R
import com.dalverix.prec.ui.BaseActivity

/**
 * context supplies Glide's lifecycle, string resources and exception logging. artEventList is read
 * by adapter position, so its size is the item count.
 */
class ArtEventAdapter4(
    val context: BaseActivity,
    isFavoriteList: Boolean,
    val artEventList: List<ArtEventFavoriteListData>,
    val listener: OnArtEventClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Looks each child view up once per inflated row, so binding does no view searches.
     */
    class ArtEventViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleView: TextView = view.findViewById(R.id.art_event_title)
        val locationView: TextView = view.findViewById(R.id.art_event_location)
        val dateView: TextView = view.findViewById(R.id.art_event_date)
        val imageView: ImageView = view.findViewById(R.id.image_art_event)
        val iconView: ImageView = view.findViewById(R.id.icon_art_event)
        val usedIcon: ImageView = view.findViewById(R.id.icon_used)
    }

    override fun getItemCount(): Int {
        return this.artEventList.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only ever creates ArtEventViewHolder.
        holder as ArtEventViewHolder
        val artEvent = artEventList[position]

        // 如果資料不可使用, 則整個項目改成半透明
        if (!artEvent.isUseable) {
            // Unusable items are dimmed, and the row click below ignores them. The right icon
            // stays clickable.
            holder.itemView.alpha = 0.5f
        } else {
            holder.itemView.alpha = 1f
        }

        // 對當前的holder進行圖像圓角處理
        holder.imageView.clipToOutline = true

        // 設定ImageView顯示圖片
        if (artEvent.image.isEmpty()) {
            // 如果圖片網址為空字串, 則隱藏圖片
            holder.imageView.visibility = View.GONE
        } else {
            // Shown only for non-empty URLs that start with "http". Any other value hides the
            // image.
            holder.imageView.visibility = View.VISIBLE
            // 如果圖片網址為http開頭, 則從網路下載圖片, 失敗則隱藏圖片
            if (artEvent.image.startsWith("http")) {
                // Glide decodes at 400x400 and skips the memory cache. The catch only sees errors
                // thrown while the request is built, while failed downloads arrive later in
                // ArtEventImageListener.onLoadFailed.
                try {
                    // 從網路下載圖片
                    Glide.with(context)
                        .load(artEvent.image)
                        .placeholder(R.drawable.no_image)
                        .skipMemoryCache(true)
                        .override(400, 400)
                        .listener(ArtEventImageListener(holder, artEvent, this))
                        .into(holder.imageView)
                } catch (e: Exception) {
                    // The URL is included so the failed image can be identified in the log.
                    context.logException(e,"載入圖片失敗(${artEvent.image})")
                }
            } else {
                // 如果圖片網址非http開頭, 則隱藏圖片
                holder.imageView.visibility = View.GONE
            }
        }

        // 美術活動標題
        holder.titleView.text = CommonUtil.toPlainText(artEvent.title)

        // 美術活動地點
        if (artEvent.location.isEmpty()) {
            holder.locationView.visibility = View.GONE
        } else {
            holder.locationView.visibility = View.VISIBLE
            // label_location is a format string that receives the location after conversion to
            // plain text.
            holder.locationView.text = context.getString(R.string.label_location, CommonUtil.toPlainText(artEvent.location))
        }

        // 美術活動日期
        if (artEvent.date.isEmpty()) {
            holder.dateView.visibility = View.GONE
        } else {
            holder.dateView.visibility = View.VISIBLE
            holder.dateView.text = artEvent.date
        }

        // 設定每一個項目的點擊事件，以便在點擊時通知監聽器
        holder.itemView.setOnClickListener {
            if (artEvent.isUseable) {
                // Reports the id and type of the item at the position captured at bind time, only
                // when the item is usable.
                listener.onArtEventFavoriteClick(artEventList[position].id, artEventList[position].type)
            }
        }

        // 類別為 EC 或 EXP 時隱藏項目右側的icon
        if (artEvent.category == "EC" || artEvent.category == "EXP") {
            // EC and EXP items never show the right icon, so they cannot trigger onArtEventClick.
            holder.iconView.visibility = View.GONE
        } else {
            holder.iconView.visibility = View.VISIBLE
        }

        // 設定右側icon的點擊事件
        holder.iconView.setOnClickListener {
            // Unlike the row click, this fires even for unusable items.
            listener.onArtEventClick(position, artEventList[position].id) // 點擊右側的icon，傳送位置與此筆資料的id
        }

        // 若該筆資料的使用為Y則顯示右側的usedIcon
        if (artEvent.used.isNotEmpty() && artEvent.used == "Y") {
            // A used item swaps the right icon for usedIcon. This check must come after the
            // category check, or that check would show the icon again.
            holder.usedIcon.visibility = View.VISIBLE
            holder.iconView.visibility = View.GONE
        } else {
            holder.usedIcon.visibility = View.GONE
        }
    }

    // 創建ViewHolder實例
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.art_event_item, parent, false)
        return ArtEventViewHolder(view)
    }

    // 定義介面
    interface OnArtEventClickListener {
        /**
         * Receives the tapped row's adapter position and the item id.
         */
        fun onArtEventClick(position: Int, id: String)
        /**
         * Receives the item's id and type for a row tap on a usable item.
         */
        fun onArtEventFavoriteClick(id: String, type: String)
    }
}
