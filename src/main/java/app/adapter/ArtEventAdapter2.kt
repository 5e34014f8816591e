/*
 * Binds a list of favorite art events to rows: title, location and date are shown or hidden by
 * whether each field is empty. Remote images load through Glide, and an ArtImageLoadListener is
 * attached per row so a failed load can hide that row's image and log the error. Unusable events
 * are dimmed, and their rows ignore taps. Taps on usable rows are passed to the listener with the
 * event id, type and row position.
 */
package app.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.config.model.CommonUtil
import app.consumer.coupon.ArtStoreItemClickListener
import com.bumptech.glide.Glide
import com.dalverix.prec.R
import com.dalverix.prec.ui.BaseActivity

/**
 * context is public so ArtImageLoadListener can reach logException through the adapter.
 */
class ArtEventAdapter2(val context: BaseActivity, private val artEvents: List<ArtEventFavoriteListData>, private val listener: ArtEventListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {


    override fun getItemCount(): Int {
        return artEvents.size
    }


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val artTypeHolder = holder as ArtEventHolder
        val artEvent = artEvents[position]

        // Alpha is set in both branches because a recycled holder keeps the alpha from the row it
        // showed before.
        if (!artEvent.isUseable) {
            artTypeHolder.itemView.alpha = 0.5f
        } else {
            artTypeHolder.itemView.alpha = 1f
        }

        // Clips the image's drawing to the view's outline, so a shaped background also shapes the
        // loaded picture.
        artTypeHolder.image.clipToOutline = true
        // 檢查圖片是否存在
        if (artEvent.image.isEmpty()) {
            artTypeHolder.image.visibility = View.GONE
        } else {
            artTypeHolder.image.visibility = View.VISIBLE
            // Only values beginning with "http" are loaded, which also covers "https". Any other
            // non-empty value hides the image.
            if (!artEvent.image.startsWith("http")) {
                artTypeHolder.image.visibility = View.GONE
            } else {
                try {
                    // The placeholder shows while loading. skipMemoryCache(true) keeps decoded
                    // images out of the memory cache, so rebinding a row loads the image again.
                    // override(400, 400) sizes the decode. Failures that happen while loading go
                    // to the listener, not to the catch below.
                    Glide.with(context)
                            .load(artEvent.image)
                            .placeholder(R.drawable.ic_image_not_support_black)
                            .skipMemoryCache(true)
                            .override(400, 400)
                            .addListener(ArtImageLoadListener(
                                    artTypeHolder,artEvent, this)
                            )
                            .into(artTypeHolder.image)
                } catch (e: Exception) {
                    // Only exceptions thrown while building or starting the request reach this
                    // catch.
                    context.logException(e, "載入圖片失敗(${artEvent.image})")
                }
            }
        }

        // 名稱  標示
        artTypeHolder.title.text = CommonUtil.toPlainText(artEvent.title)

        // 文化展演地點
        if (artEvent.location.isEmpty()){
            artTypeHolder.location.visibility = View.GONE
        } else {
            artTypeHolder.location.visibility = View.VISIBLE
            // The location is converted to plain text and inserted into the title_location_merge
            // format string.
            artTypeHolder.location.text = context.getString(R.string.title_location_merge, CommonUtil.toPlainText(artEvent.location))
        }

        // 展期
        if (artEvent.date.isEmpty()){
            artTypeHolder.date.visibility = View.GONE
        } else {
            artTypeHolder.date.visibility = View.VISIBLE
            artTypeHolder.date.text = artEvent.date
        }

        // 點擊項目(僅限可使用的項目)
        artTypeHolder.itemView.setOnClickListener {
            // isUseable is checked when the tap happens, so unusable rows keep a click listener
            // that does nothing.
            if (artEvent.isUseable){
                (listener as ArtStoreItemClickListener).onItemClick(artEvents[position].id, artEvents[position].type, position)
            }
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_art_event, parent, false)
        return ArtEventHolder(view)
    }

    class ArtEventHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.art_event_title)
        val location: TextView = view.findViewById(R.id.art_event_location)
        val date: TextView = view.findViewById(R.id.art_event_date)
        val image: ImageView = view.findViewById(R.id.image_art_event)
    }

    interface ArtEventListener {
        fun onItemClick(id: String, type: String, count: Int)
    }
}
